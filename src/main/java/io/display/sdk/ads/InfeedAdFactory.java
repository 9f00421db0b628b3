package io.display.sdk.ads;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.ads.components.ViewabilityTracker;
import io.display.sdk.ads.loader.AssetLoader;
import io.display.sdk.ads.video.VideoAd;
import io.display.sdk.ads.video.ViewProvider;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Builds display.io in-feed ads from their type name.
 */
public class InfeedAdFactory {
    /**
     * Only "videoVast" builds an ad; any other type returns null, so callers must check for null.
     */
    static AbstractAd createAd(String type, String placeId, JSONObject adJson, JSONObject categoryJson) {
        AbstractAd ad = null;

        // A null type throws NullPointerException here, before any case is tried.
        switch (type) {
            case "videoVast":
                ad = new VastVideoAd(placeId, adJson, categoryJson);
                // The ad reports its type as "video", not as the requested "videoVast".
                ad.setAdType("video");
                break;
        }

        return ad;
    }

    /**
     * Inline, non-interstitial VAST video that plays only while visible and shrinks away once
     * playback completes.
     */
    static class VastVideoAd extends VideoAd implements ViewProvider {

        public VastVideoAd(String placeId, JSONObject adJson, JSONObject categoryJson) {
            super(placeId, adJson, categoryJson);
        }

        /**
         * This is set only by the viewability listener and never reset, so startVideo is not
         * called again for the same ad.
         */
        boolean hasStarted = false;

        ViewabilityTracker visibilityTracker;

        @Override
        protected void configurePlayer() {
            player.setInterstitial(false);
            player.setFeature("soundControl", true);
            player.setFeature("showTimer", true);
            player.setFeature("continuous", true);
            player.setFeature("adLabel", true);
            player.setFeature("viewabilityChange", true);

            // Only completion is handled. Collapsing also stops the tracker and releases the
            // player.
            player.setPlayerListener(new VideoPlayer.PlayerListener() {

                @Override
                public void onComplete() {
                    VastVideoAd.this.collapse();
                }
            });

        }

        @Override
        public void attach(Context context) throws DioSdkInternalException {
            // The context is held weakly so the ad does not keep it alive.
            this.contextRef = new WeakReference<>(context);
            // If init throws, attached stays false and no tracker is made.
            init();
            attached = true;
            visibilityTracker = new ViewabilityTracker(50L);
            visibilityTracker.setListener(new ViewabilityTracker.ViewabilityListener() {
                @Override
                public void onViewabilityChanged(int percentInViewport) {

                    // play only while more than half of the ad is visible
                    boolean isInView = percentInViewport > 50;

                    // The player learns the view state before play or pause is chosen. Exactly 50
                    // percent counts as out of view.
                    VastVideoAd.this.player.setInView(isInView);

                    if (isInView) {
                        // startVideo runs once, on the first in-view change.
                        if (!VastVideoAd.this.hasStarted) {
                            VastVideoAd.this.startVideo();
                            VastVideoAd.this.hasStarted = true;
                        }

                        // play follows startVideo too, and also runs on every later in-view change
                        // while stopped, so a paused ad resumes when it comes back.
                        if (!VastVideoAd.this.player.isPlaying()) {
                            VastVideoAd.this.player.play();
                        }

                    } else {
                        if (VastVideoAd.this.player.isPlaying()) {
                            VastVideoAd.this.player.pause();
                        }
                    }
                }
            });

            // player.getView() is read only after init has run.
            visibilityTracker.setView(player.getView());

            // Tracking starts last, so the first change already finds the listener and the view in
            // place.
            startViewability();
        }

        @Override
        public void load() {
            try {
                // A failed prepare ends the load: every listener gets onLoadFailed and no asset is
                // fetched.
                prepare();
            } catch (DioSdkInternalException e) {
                e.printStackTrace();
                for (AdListener2 listener : listeners)
                    listener.onLoadFailed();
                return;
            }
            if (adJson == null) {
                // A null adJson fails the load for every listener without fetching anything.
                for (AdListener2 listener : listeners)
                    listener.onLoadFailed();
            } else {
                // optString gives "" when "url" is absent, and the loader is still made with it.
                url = adJson.optString("url");
                AssetLoader loader = new AssetLoader(url);
                loader.setListener(new AssetLoader.LoadListener() {
                    @Override
                    public void onLoaded() {
                        for (AdListener2 listener : listeners)
                            listener.onLoaded();
                    }

                    @Override
                    public void onFailed() {
                        for (AdListener2 listener : listeners)
                            listener.onLoadFailed();
                    }
                });
                // Listeners hear nothing until the loader calls back.
                loader.load();
            }
        }

        @Override
        public void collapse() {
            // The superclass collapse runs first, even on the zero-height return below.
            super.collapse();
            try {
                // ValueAnimator exists only from API 11, so older devices hide the view instead of
                // animating.
                if (Build.VERSION.SDK_INT >= 11) {

                    final View view = getView();
                    final int height = view.getLayoutParams().height;

                    // Zero height returns at once, so neither the tracker nor the player is
                    // touched here.
                    if (height == 0) return;

                    ValueAnimator animator = ValueAnimator.ofInt(height, 0);

                    // The view must sit in a RelativeLayout, otherwise this cast throws.
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
                    // The margins are kept so they can shrink in proportion to the height.
                    final int topMargin = layoutParams.topMargin;
                    final int bottomMargin = layoutParams.bottomMargin;
                    animator
                            .setDuration(400)
                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    // Height follows the animated value over 400 ms; e.g. from 200
                                    // px, halfway gives 100 px.
                                    layoutParams.height = (int) animation.getAnimatedValue();
                                    // For example, from height 200 with top margin 20, the margin
                                    // is 10 at value 100. The int cast truncates.
                                    layoutParams.topMargin = (int) (topMargin * ((float) (int) animation.getAnimatedValue() / (float) height));
                                    layoutParams.bottomMargin = (int) (bottomMargin * ((float) (int) animation.getAnimatedValue() / (float) height));
                                    view.requestLayout();
                                }
                            });
                    // start does not wait, so the tracker is stopped and the player released while
                    // the view is still shrinking.
                    animator.start();


                } else {
                    player.hideView();
                }

                visibilityTracker.stop();
                player.release();


            } catch (AdViewException e) {
                // When getView throws, the tracker is left running and the player is not released.
                Log.e("io.display.sdk.ads", "Player is not defined.");
            }


        }
    }
}
