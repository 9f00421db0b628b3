/*
 * A video ad built around a lazily created VideoPlayer. The player is made once by prepare, which
 * attach, init, bindContext and renderFullscreen all reach, using the weakly held context or else
 * the SdkCore context. After that, getView, playback and stop act on that player. load marks the
 * ad preloaded and tells registered listeners, and a default render-failure listener finishes the
 * hosting activity.
 */
package io.display.sdk.ads.video;

import android.content.Context;
import android.view.View;

import io.display.sdk.DioActivity;
import io.display.sdk.SdkCore;
import io.display.sdk.ads.AbstractAd;
import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

abstract public class VideoAd extends AbstractAd {
    /**
     * Null until prepare runs; getView throws AdViewException while it is null.
     */
    protected VideoPlayer player;
    protected JSONObject adJson;
    protected String url;
    /**
     * Held weakly so the ad does not keep the Context alive; prepare falls back to the SdkCore
     * context once it is cleared.
     */
    protected WeakReference<Context> contextRef;
    protected DioActivity activity;
    protected boolean attached;
    /**
     * Called in insertion order by load; a listener added twice is called twice.
     */
    protected List<AdListener2> listeners = new ArrayList<>();
    protected RenderFailureListener renderFailureListener;

    /** Told when the ad cannot render on its screen. */
    public interface RenderFailureListener {
        void onRenderFailed();
    }

    public VideoAd(String placeId, JSONObject adJson, JSONObject categoryJson) {
        super(placeId, adJson, categoryJson);
        this.adJson = adJson;
        // Default handler: finishes the hosting activity, or does nothing when none is set.
        this.renderFailureListener = new RenderFailureListener() {
            @Override
            public void onRenderFailed() {
                if (activity != null) activity.finish();
            }
        };
    }

    public void addListener(AdListener2 listener) {
        listeners.add(listener);
    }

    /** Options of the interstitial generation of the player. */
    protected void setDefaultOptions() {
    }

    /** Options of the in-feed generation of the player. */
    protected void configurePlayer() {
    }

    /** Makes the player, once. */
    public void prepare() throws DioSdkInternalException {
        // Repeated calls return here, so options are applied to one player only once.
        if (player != null) return;
        // With contextRef null or its Context collected, the SdkCore context is used; if that is
        // null too, the next line throws.
        Context context = contextRef != null && contextRef.get() != null ? contextRef.get() : SdkCore.getInstance().getContext();
        if (context == null) throw new DioSdkInternalException("no context");
        player = new VideoPlayer(context);
        // setDefaultOptions runs before configurePlayer on the new player.
        setDefaultOptions();
        configurePlayer();
    }

    public void load() {
        // Set before notifying, so listeners already see the ad as preloaded.
        preloaded = true;
        for (AdListener2 listener : listeners) listener.onLoaded();
    }

    protected void preparePlayer() throws DioSdkInternalException {
        prepare();
    }

    protected void setupPlayerControls() {
        player.setInterstitial(true);
    }

    protected void startPlayback() {
        player.play();
    }

    public void init() throws DioSdkInternalException {
        prepare();
    }

    public void attach(Context context) throws DioSdkInternalException {
        // Stored before init so prepare builds the player with this Context.
        contextRef = new WeakReference<>(context);
        init();
        // Reached only if init did not throw.
        attached = true;
    }

    protected void startViewability() {
    }

    protected void startVideo() {
        player.play();
    }

    public void collapse() {
        completed = true;
    }

    public View getView() throws AdViewException {
        // Throws rather than returning null before prepare has run.
        if (player == null) throw new AdViewException();
        return player.getView();
    }

    protected void trackImpression() {
        shown = true;
        // Inherited listener; skipped when null, while shown is still set.
        if (listener != null) listener.onShown(this);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void stop() {
        // Each step is skipped when its object was never set.
        if (player != null) player.release();
        if (activity != null) activity.finish();
    }

    @Override
    protected void bindContext(Context context) throws AdViewException {
        contextRef = new WeakReference<>(context);
        try {
            prepare();
        } catch (DioSdkInternalException e) {
            // Rewrapped keeping the message, since this override declares only AdViewException.
            throw new AdViewException(e.getMessage());
        }
    }

    /** In a feed, rendering attaches the ad to its context. */
    @Override
    public void renderFullscreen(Context context) throws DioSdkInternalException {
        attach(context);
        // Set only after attach succeeds.
        filled = true;
    }
}
