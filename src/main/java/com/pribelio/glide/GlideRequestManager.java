package com.pribelio.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.J;
import com.bumptech.glide.S_2;
import com.bumptech.glide.m.r;
import com.bumptech.glide.request.g;
import com.bumptech.glide.u;

/**
 * Each base entry point is routed to a typed method, so callers receive a GlideRequestBuilder
 * without casting.
 */
public class GlideRequestManager extends J {
    public GlideRequestManager(S_2 glide, com.bumptech.glide.m.u treeNode, r requestTracker, Context context) {
        super(glide, treeNode, requestTracker, context);
    }

    @Override
    public u c(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public u c(Object model) {
        return load(model);
    }

    @Override
    public u f() {
        return asDrawable();
    }

    @Override
    public u g() {
        return asBitmap();
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Builds the typed builder directly instead of going through the base class, so the result
        // is always a GlideRequestBuilder.
        return new GlideRequestBuilder<>(c, this, resourceClass, n);
    }

    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.g();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.f();
    }

    public GlideRequestBuilder<Drawable> load(Object model) {
        return (GlideRequestBuilder<Drawable>) super.c(model);
    }

    @Override
    protected void c(g options) {
        // Stored options are kept as GlideRequestOptions; any other instance is first copied onto
        // a fresh one.
        if (options instanceof GlideRequestOptions) {
            super.c(options);
        } else {
            super.c(new GlideRequestOptions().applyOptions(options));
        }
    }
}
