// Stand-in for Facebook Audience Network's ad type (see AudienceNetworkAds.kt).
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();

    void destroy();
}
