/*
 * Request builder whose chained calls return GlideRequestBuilder instead of the base type, so
 * callers keep the typed chain. Most methods call the base method and cast its result. The
 * priority, placeholder and error methods go through GlideRequestOptions, first converting the
 * builder's current options to that type when they are of another class. GlideRequestManager
 * creates these builders through asType.
 */
package com.pribelio.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String path) {
        return loadPath(path);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Delegates to cloneRequest.
        return cloneRequest();
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        // The cast holds because clone copies the object with its runtime class, which is
        // GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    // Reuses the current options when they already are GlideRequestOptions, otherwise copies them into new ones first.
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            // Storing the setter's result back into requestOptions keeps the builder pointing at
            // the options object that now carries the priority.
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setPriority(priority);
        } else {
            // applyOptions merges the current options into the fresh GlideRequestOptions, so
            // settings made earlier are kept before the priority is added.
            requestOptions = new GlideRequestOptions()
                    .applyOptions(requestOptions)
                    .setPriority(priority);
        }
        return this;
    }

    /**
     * Same pattern as priority, storing the placeholder resource id.
     */
    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setPlaceholderResId(resourceId);
        } else {
            requestOptions = new GlideRequestOptions()
                    .applyOptions(requestOptions)
                    .setPlaceholderResId(resourceId);
        }
        return this;
    }


    /**
     * Same pattern as priority, storing the resource id used when the load fails.
     */
    public GlideRequestBuilder<TranscodeType> error(int resourceId) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setErrorResId(resourceId);
        } else {
            requestOptions = new GlideRequestOptions()
                    .applyOptions(requestOptions)
                    .setErrorResId(resourceId);
        }
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        // These casts rely on the base methods returning this builder, whose runtime class is
        // GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>)
                super.listener(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * Goes through super.load, so a String model reaches the base class directly and skips the
     * load(String) override above.
     */
    public GlideRequestBuilder<TranscodeType> loadPath(String path) {
        return (GlideRequestBuilder<TranscodeType>) super.load(path);
    }

}
