/*
 * Places the last requested ad of one placement inside a caller's view group as an in-feed view.
 * attachTo fetches the ad through the PlacementProvider, renders it if it is not filled yet, sizes
 * its view and adds it. detach clears the parent so that a later attachTo can run again, and
 * createLayout builds a full-width parent for it.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.display.sdk.PlacementProvider;
import io.display.sdk.ads.video.ViewProvider;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;

public class InfeedAdView {
    private Context context;
    private AbstractAd ad;
    private String placementId;
    private PlacementProvider manager;
    /**
     * Guards attachTo, so the ad view is added only once until detach resets this flag.
     */
    private boolean attached;
    private View adView;

    public InfeedAdView(Context context, PlacementProvider manager, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.manager = manager;
        this.attached = false;
    }

    public void attachTo(ViewGroup parentView) {
        if(!this.attached) {
            try {
                // Any lookup or type failure is logged and attaching goes on with whatever ad
                // field and view are already set. Without both, nothing is added and attached
                // stays false.
                setAd(manager.getPlacement(placementId).getLastAdRequest().getAd());
            } catch (DioSdkException e) {
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
            }
            if (ad != null && adView != null) {
                // The ad box is 300 by 250 dp, centred, with 32 dp above and below; at density 2
                // that is 600 by 500 px with 64 px margins.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ad.dpToPx(300), ad.dpToPx(250));
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                lp.topMargin = ad.dpToPx(32);
                lp.bottomMargin = ad.dpToPx(32);
                adView.setLayoutParams(lp);
                RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                mainLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Overwrites the parent's own layout params with full width and wrap-content
                // height.
                parentView.setLayoutParams(mainLayoutParams);
                // Android refuses to add a view that already has a parent, so the view is first
                // removed from any earlier container.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
                parentView.addView(adView);
                this.attached = true;
            }
        }
    }

    public void detach(ViewGroup parentView) {
        if(parentView != null) {
            // Removes every child of the parent, not only the ad view.
            parentView.removeAllViews();
        }
        this.attached = false;
    }

    /**
     * A null ad changes nothing, and an ad that is not a ViewProvider throws, which attachTo logs.
     * An unfilled ad is rendered with the stored context before its view is taken; if rendering or
     * getView throws, adView keeps its earlier value.
     */
    private void setAd(AbstractAd ad) throws DioSdkException{
        if(ad != null) {
            if(ad instanceof ViewProvider) {
                this.ad = ad;
                try {
                    if(!this.ad.isFilled()) {
                        this.ad.renderFullscreen(context);
                    }
                    this.adView = ((ViewProvider) this.ad).getView();
                } catch (DioSdkInternalException e) {
                    Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
                } catch (AdViewException e) {
                    Log.e(this.getClass().getSimpleName(), "Player is not defined");
                }
            } else {
                throw new DioSdkException("trying to load a non-infeed ad as infeed");
            }
        }
    }

    /**
     * Full-width, wrap-content RelativeLayout meant to serve as the parent passed to attachTo.
     */
    public static RelativeLayout createLayout(Context context) {
        RelativeLayout adParentView = new RelativeLayout(context);
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParentView.setLayoutParams(adLayoutParams);

        return adParentView;
    }
}
