/*
 * Ties one ad placement to analytics events and an optional listener. load sets this loader's unit
 * id and ad type on an AdRequest, attaches a load listener and hands the request to
 * AdCacheManager, but only when AppTimeUtils.canShowAd allows it. The listener logs request, fill,
 * click and show events under eventPrefix, and logs failures under a fixed event name. Closed,
 * loaded, clicked and shown events reach the AdListener2 through ThreadUtils.post with the
 * request's ad id, while failures reach it directly. Each loaded ad id is added to filledKeys
 * under lock.
 */
package com.pribelio.function.ad;

import com.ad.config.analytics.AnalyticsLogger;
import com.ad.config.cache.AdCacheManager;
import com.ad.config.cache.AdLoadListener;
import com.ad.config.cache.AdRequest;
import com.ad.config.cache.instance.AdInstance;
import com.android.absbase.AppContext;
import com.android.absbase.utils.ThreadUtils;
import com.pribelio.prefs.AppTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdLoader {

    private final String className = AdLoader.class.getName();
    private String placement;

    private String unitId = "";
    private String eventPrefix;
    private String uid;
    private int adType;

    private int loadCount = 0;
    /**
     * Gets the ad id of each loaded ad, in load order; nothing in this class removes them.
     */
    private List<String> filledKeys = new CopyOnWriteArrayList<>();
    /**
     * Goes first in every event's parameters; a fresh copy is made per event, so appending the
     * fixed pairs leaves this list unchanged.
     */
    private List<String> extraParams = new ArrayList<>();
    /**
     * Guards additions to filledKeys.
     */
    final Object lock = new Object();

    private AdListener2 listener;

    /**
     * Both placement and unitId take locationKey, so the key given here is the unit id sent with
     * every request.
     */
    public AdLoader(String locationKey, String uid, int adType, String eventPrefix) {
        this.placement = locationKey;
        this.unitId = locationKey;
        this.eventPrefix = eventPrefix;
        this.uid = uid;
        this.adType = adType;
    }

    public AdLoader(String locationKey, String uid, int adType) {
        // The location key also serves as the event prefix, e.g. key "home" logs "home_request",
        // "home_fill", "home_click" and "home_show".
        this(locationKey, uid, adType, locationKey);
    }


    public static AdLoader create(String locationKey, String uid, int adType) {
        return new AdLoader(locationKey, uid, adType);
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }


    // Requests an ad only when ads are enabled and reports its events to analytics.
    public void load(final AdRequest request) {
        // When ads are not allowed, the request is dropped: no listener is attached, nothing is
        // logged and no callback fires.
        if (AppTimeUtils.canShowAd()) {
            // Overwrites any unit id or ad type already on the request with this loader's values.
            request.setUnitId(unitId).setAdType(adType);
            request.setListener(new AdLoadListener() {

                @Override
                public void onRequest() {
                    // Parameters alternate key and value, e.g. uid "u1" gives "uid", "u1",
                    // "state", "true" after any extra parameters.
                    List<String> params = new ArrayList<>(extraParams);
                    params.addAll(Arrays.asList("uid", uid, "state", String.valueOf(true)));
                    AnalyticsLogger.logEvent(eventPrefix + "_request",
                            params.toArray(new String[params.size()]));
                }

                @Override
                public void onClosed(AdInstance adInstance) {
                    // The ad id is read when the event fires, not when load was called.
                    final String adId = request.getAdId();
                    if (listener != null) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again inside the posted task because setListener may
                                // replace or clear the listener before the task runs.
                                if (listener != null) {
                                    listener.onClosed(adId);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(String errorMsg) {
                    if (listener != null) {
                        // Unlike the other events, a failure reaches the listener on the reporting
                        // thread, without ThreadUtils.post.
                        listener.onFailed(errorMsg);
                    }
                    // Here the prefix is an argument of a fixed event name instead of part of the
                    // name.
                    AnalyticsLogger.logEvent("dealwith_fail", eventPrefix, errorMsg);
                }

                @Override
                public void onLoaded(AdInstance adInstance) {
                    final String adId = request.getAdId();
                    synchronized (lock) {
                        filledKeys.add(adId);
                    }
                    if (listener != null) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLoaded(adId);
                                }
                            }
                        });
                    }

                    // This local adType is the type of the delivered instance, which shadows the
                    // requested type; e.g. a type of 3 logs "adss", "ads_3".
                    int adType = AdCacheManager.getAdType(adInstance);
                    List<String> params = new ArrayList<>(extraParams);
                    params.addAll(Arrays.asList("uid", uid, "adss", "ads_" + adType));
                    AnalyticsLogger.logEvent(eventPrefix + "_fill",
                            params.toArray(new String[params.size()]));
                }

                @Override
                public void onClicked(AdInstance adInstance) {
                    final String adId = request.getAdId();
                    if (listener != null) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onClicked(adId);
                                }
                            }
                        });
                    }
                    int adType = AdCacheManager.getAdType(adInstance);
                    List<String> params = new ArrayList<>(extraParams);
                    params.addAll(Arrays.asList("uid", uid, "adss", "ads_" + adType));
                    AnalyticsLogger.logEvent(eventPrefix + "_click",
                            params.toArray(new String[params.size()]));
                }

                @Override
                public void onShown(AdInstance adInstance) {
                    final String adId = request.getAdId();
                    if (listener != null) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onShown(adId);
                                }
                            }
                        });
                    }
                    int adType = AdCacheManager.getAdType(adInstance);
                    List<String> params = new ArrayList<>(extraParams);
                    // The show event carries both the state pair and the ad type pair.
                    params.addAll(Arrays.asList("uid", uid, "state",
                            String.valueOf(true), "adss", "ads_" + adType));
                    AnalyticsLogger.logEvent(eventPrefix + "_show",
                            params.toArray(new String[params.size()]));
                }
            });
            AdCacheManager.getInstance().loadAdRequest(AppContext.getContext(), request);
        }
    }


    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    public abstract static class AdListener2 {
        public void onClosed(String adId) {
        }

        public void onLoaded(String adId) {
        }

        public void onFailed(String errorMsg) {
        }

        public void onClicked(String adId) {
        }

        public void onShown(String adId) {
        }
    }
}
