package com.pribelio.glide;

import android.content.Context;
import android.os.Build;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.H;
import com.bumptech.glide.request.g;

public final class GlideAPPModule extends com.bumptech.glide.F.c {
    @Override
    public void c(Context context, g_2 builder) {
        builder.c(createOptions());
    }

    public static g createOptions() {
        final g options = new g()
                .c(DecodeFormat.PREFER_ARGB_8888)
                .n(H.c).g().u().J();

        // Below API 26 the options are returned as built; from API 26 up, one more option call is
        // added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return options;
        else
            return options.F();
    }
}
