package com.pribelio.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.H;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.u;
import com.bumptech.glide.request.g;

// Options whose builder methods return GlideRequestOptions instead of the base type.
public final class GlideRequestOptions extends g implements Cloneable {

    /**
     * Every override below forwards to a final typed method that calls the base implementation
     * through super, so no call loops back into an override.
     */
    @Override
    public g F() {
        return typedUpperF();
    }

    @Override
    public g H() {
        return typedH();
    }

    @Override
    public g J() {
        return typedJ();
    }

    @Override
    public g S() {
        return typedS();
    }

    /**
     * The no-argument variant is routed to cloneOptions, so it yields a GlideRequestOptions.
     */
    @Override
    public g c() {
        return cloneOptions();
    }

    @Override
    public g c(float value) {
        return sizeMultiplier(value);
    }

    /**
     * The single-int variant sets the placeholder, while n(int) sets the error resource; both take
     * resource ids.
     */
    @Override
    public g c(int resourceId) {
        return setPlaceholderResId(resourceId);
    }

    @Override
    public g c(int width, int height) {
        return size(width, height);
    }

    @Override
    public g c(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public g c(DecodeFormat format) {
        return format(format);
    }

    @Override
    public g c(com.bumptech.glide.load.F option, Object value) {
        return setOption(option, value);
    }

    @Override
    public g c(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    /**
     * Accepts the raw type and passes it to transform, which is declared for Bitmap
     * transformations, so the unchecked conversion happens here.
     */
    @Override
    public g c(u transformation) {
        return transform(transformation);
    }

    @Override
    public g c(g options) {
        return applyOptions(options);
    }

    @Override
    public g c(boolean flag) {
        return useAnimationPool(flag);
    }

    /**
     * Declared to throw CloneNotSupportedException, but it only forwards to cloneOptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneOptions();
    }

    @Override
    public g f() {
        return typedLowerF();
    }

    @Override
    public g g() {
        return typedG();
    }

    @Override
    public g i() {
        return typedI();
    }

    @Override
    public g m(int timeout) {
        return timeout(timeout);
    }

    @Override
    public g n(int resourceId) {
        return setErrorResId(resourceId);
    }

    @Override
    public g n(H strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public g n(com.bumptech.glide.load.m signature) {
        return signature(signature);
    }

    /**
     * Takes a raw Class and forwards it to decode, which accepts any Class.
     */
    @Override
    public g n(Class resourceClass) {
        return decode(resourceClass);
    }

    @Override
    public g n(boolean flag) {
        return useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public g p() {
        return typedP();
    }

    @Override
    public g u() {
        return typedU();
    }

    /**
     * Each typed method casts the base result; the cast holds only while the base call returns an
     * instance of this final class.
     */
    public final GlideRequestOptions sizeMultiplier(float value) {
        return (GlideRequestOptions) super.c(value);
    }

    public final GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.c(flag);
    }

    public final GlideRequestOptions diskCacheStrategy(H strategy) {
        return (GlideRequestOptions) super.n(strategy);
    }

    public final GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions) super.c(priority);
    }

    public final GlideRequestOptions setPlaceholderResId(int resourceId) {
        return (GlideRequestOptions) super.c(resourceId);
    }

    public final GlideRequestOptions setErrorResId(int resourceId) {
        return (GlideRequestOptions) super.n(resourceId);
    }

    public final GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequestOptions) super.n(flag);
    }

    public final GlideRequestOptions size(int width, int height) {
        return (GlideRequestOptions) super.c(width, height);
    }

    public final GlideRequestOptions timeout(int timeout) {
        return (GlideRequestOptions) super.m(timeout);
    }

    public final GlideRequestOptions signature(com.bumptech.glide.load.m signature) {
        return (GlideRequestOptions) super.n(signature);
    }

    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.c();
    }

    /**
     * The generic signature ties the value to the option's type; the untyped override above skips
     * that check.
     */
    public final <T> GlideRequestOptions setOption(com.bumptech.glide.load.F<T> option, T value) {
        return (GlideRequestOptions) super.c(option, value);
    }

    public final GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.n(resourceClass);
    }

    public final GlideRequestOptions format(DecodeFormat format) {
        return (GlideRequestOptions) super.c(format);
    }

    public final GlideRequestOptions typedUpperF() {
        return (GlideRequestOptions) super.F();
    }

    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.c(strategy);
    }

    public final GlideRequestOptions typedS() {
        return (GlideRequestOptions) super.S();
    }

    public final GlideRequestOptions typedG() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions typedLowerF() {
        return (GlideRequestOptions) super.f();
    }

    public final GlideRequestOptions typedH() {
        return (GlideRequestOptions) super.H();
    }

    public final GlideRequestOptions transform(u<Bitmap> transformation) {
        return (GlideRequestOptions) super.c(transformation);
    }

    public final GlideRequestOptions typedU() {
        return (GlideRequestOptions) super.u();
    }

    public final GlideRequestOptions typedJ() {
        return (GlideRequestOptions) super.J();
    }

    /**
     * GlideRequestManager and GlideRequestBuilder use this to copy plain options onto a fresh
     * GlideRequestOptions.
     */
    public final GlideRequestOptions applyOptions(g options) {
        return (GlideRequestOptions) super.c(options);
    }

    public final GlideRequestOptions typedP() {
        return (GlideRequestOptions) super.p();
    }

    public final GlideRequestOptions typedI() {
        return (GlideRequestOptions) super.i();
    }
}
