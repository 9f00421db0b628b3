package com.ads.sdk.core.adapter.tagged

/** An ad that carries the network's own tag, beside the "Ad" mark. */
interface TaggedAd
