// Stand-in for Sketch's memory cache (see ../Sketch.kt): its size in bytes.
package me.xiaopan.sketch.cache

import android.content.Context

class LruMemoryCache(context: Context, val maxSize: Int)
