// Stand-in for display.io's HTML ad base (see ../../SdkCore.kt): its markup loads into a web view
// container; it is shown on the SDK's activity, and its close ends that activity.
package io.display.sdk.ads.video;

import android.content.Context;
import android.webkit.WebView;

import io.display.sdk.DioGenericActivity;
import io.display.sdk.SdkCore;
import io.display.sdk.ads.AbstractAd;
import io.display.sdk.ads.components.AdSessionManager;
import io.display.sdk.ads.components.WebViewContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HtmlAdBase extends AbstractAd {
    protected WeakReference<Context> contextRef;
    protected WebViewContainer webContainer;
    protected String adContent;
    protected DioGenericActivity activity;
    protected boolean noFill;
    protected List<AdListener2> adListeners = new ArrayList<>();
    private AdSessionManager.Session session;

    public HtmlAdBase(String adMarkup, JSONObject config, JSONObject tracking) {
        this.adMarkup = adMarkup;
        this.configJson = config;
        this.trackingJson = tracking;
    }

    protected void prepareView(Context context) {
        if (webContainer == null) {
            webContainer = new WebViewContainer(context);
            setupCloseButton();
            adContent = adMarkup;
            webContainer.loadContent(adMarkup);
        }
    }

    public abstract void setupCloseButton();

    public void setDefaultOptions() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** The end of the ad's screen: its close. */
    public void onDestroy() {
        SdkCore.getInstance().releaseAdLock();
        if (listener != null) listener.onClosed(this);
    }

    public void dismiss() {
        stop();
    }

    public void stop() {
        if (activity != null) activity.finish();
    }

    public void setFallback(boolean fallback) {
    }

    public void trackEvent(String event) {
        SdkCore.getInstance().log(event, 0, "io.display.sdk.ads");
    }

    public void setVisible(boolean visible) {
        hidden = !visible;
        if (!visible) stop();
    }

    public void setState(String state) {
    }

    public void setSession(AdSessionManager.Session session) {
        this.session = session;
    }

    public boolean hasSession() {
        return session != null;
    }

    public void finishSession() {
        session = null;
    }

    public void trackImpression() {
        shown = true;
        if (listener != null) listener.onShown(this);
    }

    public void fireEvent(String event, JSONArray data) {
        WebView webView = getWebView();
        if (webView != null) webView.evaluateJavascript("mraid.fireEvent('" + event + "'," + data + ")", null);
    }

    public WebView getWebView() {
        return webContainer == null ? null : webContainer.getWebView();
    }
}
