// Stand-in for the display.io SDK's ad loading (see ../SdkCore.kt): it makes the ad of a filled
// request with the app's own factories (an in-feed placement a VAST video, any other an HTML
// interstitial) and loads it, telling the listener on the main thread.
package io.display.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import io.display.sdk.ads.video.VideoAd;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdFill {
    private AdFill() {
    }

    public static AbstractAd fill(String placementId, String requestId, boolean infeed, final AbstractAd.AdListener2 listener) {
        final AbstractAd ad;
        try {
            ad = infeed
                    ? InfeedAdFactory.createAd("videoVast", placementId, new JSONObject().put("url", "asset://" + placementId), new JSONObject())
                    : AdFactory.createAd("html", "<html><body><h1>" + placementId + "</h1></body></html>", new JSONObject(), new JSONObject());
        } catch (JSONException e) {
            return null;
        }
        if (ad == null) return null;
        ad.placementId = placementId;
        ad.requestId = requestId;
        if (ad instanceof VideoAd) {
            ((VideoAd) ad).addListener(new AbstractAd.AdListener2() {
                @Override
                public void onFallback() {
                    listener.onFallback();
                }

                @Override
                public void onLoaded() {
                    ad.preloaded = true;
                    listener.onLoaded();
                }

                @Override
                public void onLoadFailed() {
                    listener.onLoadFailed();
                }
            });
            ((VideoAd) ad).load();
        } else {
            ad.preloaded = true;
            ad.filled = true;
            new Handler(Looper.getMainLooper()).post(listener::onLoaded);
        }
        return ad;
    }
}
