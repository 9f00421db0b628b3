package com.ads.sdk.core.adapter.marked

/** An ad whose "Ad" mark shows. */
interface MarkedAd
