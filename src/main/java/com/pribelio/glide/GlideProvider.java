package com.pribelio.glide;

import android.content.Context;

import com.bumptech.glide.S_2;

public final class GlideProvider {
    public static S_2 getGlide(Context context) {
        return S_2.c(context);
    }

    public static GlideRequestManager getRequestManager(Context context){
        // Throws ClassCastException if the returned manager is not a GlideRequestManager.
        return (GlideRequestManager) S_2.n(context);
    }
}
