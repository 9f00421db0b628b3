/*
 * Static helpers that return the Glide singleton and a typed request manager for a context.
 */
package com.pribelio.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideProvider {
    public static Glide getGlide(Context context) {
        return Glide.get(context);
    }

    public static GlideRequestManager getRequestManager(Context context){
        // The cast throws ClassCastException unless Glide.with hands back a GlideRequestManager.
        return (GlideRequestManager) Glide.with(context);
    }
}
