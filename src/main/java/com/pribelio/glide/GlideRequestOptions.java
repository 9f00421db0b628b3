/*
 * Request options subclass whose setters return GlideRequestOptions, so chained option calls keep
 * the subtype. Each base method overridden with a base return type forwards to a final typed
 * method. Each typed method calls the base implementation through super and casts the result.
 * GlideRequestBuilder and GlideRequestManager convert other options into this class with
 * applyOptions so that these typed setters can be used.
 */
package com.pribelio.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

// Options whose builder methods return GlideRequestOptions instead of the base type.
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    /**
     * The declared type stays RequestOptions, but the object returned is this instance typed as
     * GlideRequestOptions. Callers needing the subtype can call typedUpperF directly; the
     * overrides below follow the same pattern.
     */
    @Override
    public RequestOptions disallowHardwareConfig() {
        return typedUpperF();
    }

    @Override
    public RequestOptions optionalCenterCrop() {
        return typedH();
    }

    @Override
    public RequestOptions optionalFitCenter() {
        return typedJ();
    }

    @Override
    public RequestOptions fitCenter() {
        return typedS();
    }

    /**
     * The single-int variant sets the placeholder, while error(int) sets the error resource; both take
     * resource ids.
     */
    @Override
    public RequestOptions placeholder(int resourceId) {
        // Routed through setPlaceholderResId, which calls super.placeholder; calling placeholder
        // on this object instead would loop back here.
        return setPlaceholderResId(resourceId);
    }

    @Override
    public RequestOptions override(int width, int height) {
        // override and size set the same target width and height; size is the variant that returns
        // the subtype.
        return size(width, height);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        // The raw Option and Object pass into the generic setOption unchecked, so the value's type
        // is not checked against the option at compile time.
        return setOption(option, value);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public GlideRequestOptions clone() {
        // Covariant clone, so callers of clone on this class need no cast.
        return cloneOptions();
    }

    @Override
    public RequestOptions optionalCenterInside() {
        return typedLowerF();
    }

    @Override
    public RequestOptions dontTransform() {
        return typedG();
    }

    @Override
    public RequestOptions dontAnimate() {
        return typedI();
    }

    @Override
    public RequestOptions error(int resourceId) {
        return setErrorResId(resourceId);
    }

    @Override
    public RequestOptions lock() {
        // Runs the base lock on this object and returns it, so later changes follow the base
        // class's rules for locked options.
        return typedP();
    }

    @Override
    public RequestOptions autoClone() {
        // With autoClone, later changes to locked options produce copies, which remain
        // GlideRequestOptions because clone keeps the runtime class.
        return typedU();
    }

    @Override
    public final GlideRequestOptions sizeMultiplier(float value) {
        // Overrides that keep the base name only narrow the return type. The cast is valid because
        // the base setters return the object they are called on, or a clone of it.
        return (GlideRequestOptions) super.sizeMultiplier(value);
    }

    @Override
    public final GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    /**
     * Setter used by GlideRequestBuilder. priority above forwards here and this calls
     * super.priority, so neither recurses.
     */
    public final GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public final GlideRequestOptions setPlaceholderResId(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    public final GlideRequestOptions setErrorResId(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public final GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    public final GlideRequestOptions size(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public final GlideRequestOptions timeout(int timeout) {
        return (GlideRequestOptions) super.timeout(timeout);
    }

    @Override
    public final GlideRequestOptions signature(Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    /**
     * The base clone copies this object with its runtime class, so the cast to GlideRequestOptions
     * holds.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.clone();
    }

    public final <T> GlideRequestOptions setOption(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public final GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final GlideRequestOptions format(DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    /**
     * Calls the base disallowHardwareConfig. Like the other typed methods below, it returns the
     * same object cast to GlideRequestOptions.
     */
    public final GlideRequestOptions typedUpperF() {
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public final GlideRequestOptions typedS() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public final GlideRequestOptions typedG() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public final GlideRequestOptions typedLowerF() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public final GlideRequestOptions typedH() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    public final GlideRequestOptions typedU() {
        return (GlideRequestOptions) super.autoClone();
    }

    public final GlideRequestOptions typedJ() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    /**
     * Merges the given options into this object through the base apply and returns it typed.
     * GlideRequestBuilder and GlideRequestManager call it on a new instance to convert options of
     * another class.
     */
    public final GlideRequestOptions applyOptions(RequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    public final GlideRequestOptions typedP() {
        return (GlideRequestOptions) super.lock();
    }

    public final GlideRequestOptions typedI() {
        return (GlideRequestOptions) super.dontAnimate();
    }
}
