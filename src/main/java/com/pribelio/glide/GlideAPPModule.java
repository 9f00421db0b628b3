/*
 * Glide app module that installs default request options for Glide requests. These options decode
 * as ARGB_8888, cache all data on disk, skip transformation, clone automatically and apply an
 * optional fit-center.
 */
package com.pribelio.glide;

import android.content.Context;
import android.os.Build;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideAPPModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDefaultRequestOptions(createOptions());
    }

    public static RequestOptions createOptions() {
        final RequestOptions options = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.ALL).dontTransform().autoClone().optionalFitCenter();

        // Hardware bitmaps exist only from Android O (API 26), so only there are they disallowed;
        // older devices get the options unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return options;
        else
            return options.disallowHardwareConfig();
    }
}
