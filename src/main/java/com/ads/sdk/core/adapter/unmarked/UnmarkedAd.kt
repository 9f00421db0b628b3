package com.ads.sdk.core.adapter.unmarked

/** An ad that draws its own mark, so the layout's "Ad" mark hides. */
interface UnmarkedAd

/** An adapter of such ads. */
interface UnmarkedAdapter
