package com.pribelio.glide;

import android.content.Context;

import com.bumptech.glide.J;
import com.bumptech.glide.Priority;
import com.bumptech.glide.S_2;
import com.bumptech.glide.request.S;
import com.bumptech.glide.request.g;
import com.bumptech.glide.u;

/**
 * Base entry points are routed to typed methods so chained calls keep the GlideRequestBuilder
 * type.
 */
public class GlideRequestBuilder<TranscodeType> extends u<TranscodeType> implements Cloneable {
    GlideRequestBuilder(S_2 glide, J requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public u c(S requestListener) {
        return listener(requestListener);
    }

    @Override
    public u c(g requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public u c(Object model) {
        return load(model);
    }

    @Override
    public u c(String path) {
        return loadPath(path);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Declared to throw CloneNotSupportedException, but it only delegates to cloneRequest.
        return cloneRequest();
    }

    @Override
    public u n() {
        return cloneRequest();
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        // The cast holds only while the base call returns an instance of this class.
        return (GlideRequestBuilder<TranscodeType>) super.n();
    }

    // Reuses the current options when they already are GlideRequestOptions, otherwise copies them into new ones first.
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        if (c() instanceof GlideRequestOptions) {
            // The object the setter returns replaces the stored options, so the builder keeps
            // whatever it hands back.
            n = ((GlideRequestOptions) c()).setPriority(priority);
        } else {
            n = new GlideRequestOptions()
                    .applyOptions(n)
                    .setPriority(priority);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        // Same pattern as priority, so the field always ends up holding GlideRequestOptions.
        if (c() instanceof GlideRequestOptions) {
            n = ((GlideRequestOptions) c()).setPlaceholderResId(resourceId);
        } else {
            n = new GlideRequestOptions()
                    .applyOptions(n)
                    .setPlaceholderResId(resourceId);
        }
        return this;
    }


    public GlideRequestBuilder<TranscodeType> error(int resourceId) {
        // Same as placeholder, for the error resource id.
        if (c() instanceof GlideRequestOptions) {
            n = ((GlideRequestOptions) c()).setErrorResId(resourceId);
        } else {
            n = new GlideRequestOptions()
                    .applyOptions(n)
                    .setErrorResId(resourceId);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> apply(g requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.c(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> listener(S<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>)
                super.c(requestListener);
    }

    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.c(model);
    }

    public GlideRequestBuilder<TranscodeType> loadPath(String path) {
        return (GlideRequestBuilder<TranscodeType>) super.c(path);
    }

}
