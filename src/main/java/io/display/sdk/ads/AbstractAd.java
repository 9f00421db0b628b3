/*
 * Holds the shared state of one ad (markup, placement and request ids, listener, and preload,
 * fill, show and hide flags) and the full-screen show path that all ads share. Subclasses supply
 * bindContext, which attaches the ad to a context and throws AdViewException when it cannot, and
 * renderFullscreen, which draws the ad inside a hosting activity. show runs only after the ad is
 * preloaded. It checks the request, the ad's type and the SDK-wide ad lock before it starts an
 * activity whose extras carry the placement, request and markup.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.display.sdk.DioActivity;
import io.display.sdk.DioTranslucentActivity;
import io.display.sdk.SdkCore;
import io.display.sdk.ads.video.AdMarker;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;
import io.display.sdk.listeners.AdEventListener;

import org.json.JSONObject;

public abstract class AbstractAd
{
	/**
	 * Ad content, passed to the launched activity as the "ad" extra in show.
	 */
	protected String adMarkup;
	protected JSONObject trackingJson;
	protected JSONObject configJson;
	/**
	 * Together with requestId this identifies the ad; show looks the request up through this
	 * placement and stops if the lookup throws.
	 */
	protected String placementId;
	protected String requestId;
    protected AdEventListener listener;
    protected boolean hidden;
    protected boolean completed;
    /**
     * Cleared again by release; show refuses to run while it is false.
     */
    protected boolean preloaded = false;
    protected boolean filled;
    protected String mediaUrl;
    protected boolean shown = false;
    private String type;

    public AbstractAd()
    {
    }

    public AbstractAd(String placementId, JSONObject adJson, JSONObject configJson)
    {
        this.placementId = placementId;
        this.configJson = configJson;
    }

    /** The loading steps of an ad. */
    public interface AdListener2
    {
        void onFallback();

        void onLoaded();

        void onLoadFailed();
    }

    protected abstract void bindContext(Context context) throws AdViewException;

    public abstract void renderFullscreen(Context context) throws DioSdkInternalException, AdViewException;

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Writes the same field as setType, so either setter has the same effect.
     */
    public void setAdType(String type)
    {
        this.type = type;
    }

    /**
     * Scales by the density of SdkCore's stored context and rounds to the nearest pixel: at
     * density 1.5, 5 dp gives 7.5, which rounds to 8 px. SdkCore must already hold a context.
     */
    public int dpToPx(int dp)
    {
        return Math.round(dp * SdkCore.getInstance().getContext().getResources().getDisplayMetrics().density);
    }

    /** Lets go of the ad: it can no longer be shown. */
    public void release()
    {
        listener = null;
        hidden = true;
        preloaded = false;
    }

    public void setListener(AdEventListener listener)
    {
        this.listener = listener;
    }

    public boolean isPreloaded()
    {
        return this.preloaded;
    }

    public boolean isFilled()
    {
        return this.filled;
    }

    /**
     * Checks run in a fixed order, and each logs and returns on failure: the request must still be
     * found, the ad must not be shown yet, it must be preloaded, it must be an AdMarker, and the
     * ad lock must be free. The context is bound and the activity started only after the lock is
     * taken.
     */
    public void show(Context context)
    {
        String launchActivityType;
        Intent intent;
        try
        {
            // The result is not used; the call only confirms that the request can still be found
            // for this placement.
            SdkCore.getInstance().getPlacement(this.placementId).getAdRequest(this.requestId);
        }
        catch (DioSdkException ex)
        {
            SdkCore.getInstance().log(ex.getLocalizedMessage(), 2, "io.display.sdk.ads");
            return;
        }

        if (this.shown)
        {
            SdkCore.getInstance().log("trying to call showAd() on an Ad that was already shown.", 2, "io.display.sdk.ads");
        }
        else
        {
            if (!this.isPreloaded())
            {
                SdkCore.getInstance().log("trying to call showAd() before preloading an ad. Call loadAd() method first.", 2, "io.display.sdk.ads");
            }
            else
            {
                if (!(this instanceof AdMarker))
                {
                    SdkCore.getInstance().log("trying to call show() on a non-interstitial ad placement", 2, "io.display.sdk.ads");
                }
                else if (!SdkCore.getInstance().acquireAdLock())
                {
                    SdkCore.getInstance().log("Adlock occupied ignoring showAd()", 0, "io.display.sdk.ads");
                }
                else
                {
                    try
                    {
                        // The lock is already held at this point, so any AdViewException from
                        // binding must reach the catch below, which releases it; otherwise no
                        // later ad could take the lock.
                        this.bindContext(context.getApplicationContext());

                        // Subclasses override getActivityMode; "translucent" opens
                        // DioTranslucentActivity, and any other value, including "normal", opens
                        // DioActivity.
                        launchActivityType = getActivityMode();
                        switch (launchActivityType)
                        {
                        case "translucent":
                            intent = new Intent(context, DioTranslucentActivity.class);
                            break;
                        case "normal":
                        default:
                            intent = new Intent(context, DioActivity.class);
                            break;
                        }
                        intent.putExtra("placementId", placementId);
                        intent.putExtra("requestId", requestId);
                        intent.putExtra("ad", adMarkup);
                        intent.putExtra("cmd", "renderAdComponents");
                        // NEW_TASK lets startActivity work even when the context passed in is not
                        // an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    catch (AdViewException ex)
                    {
                        ex.printStackTrace();
                        SdkCore.getInstance().releaseAdLock();

                        SdkCore.getInstance().reportError("failed to show ad: " + ex.toString(), Log.getStackTraceString(ex));
                    }
                }
            }
        }
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * Default launch mode, which show maps to DioActivity.
     */
    public String getActivityMode()
    {
        return "normal";
    }
}
