package io.display.sdk.ads.video;

import io.display.sdk.ads.BaseAd;
import io.display.sdk.ads.components.VideoPlayer;

import org.json.JSONObject;

abstract public class VideoAd extends BaseAd {
    /**
     * Not assigned here; subclasses use it after setting it.
     */
    protected VideoPlayer player;

    public VideoAd(String placeId, JSONObject adJson, JSONObject categoryJson) {
        super(placeId, adJson, categoryJson);
    }
}
