// Stand-in for Sketch's memory cache under the name the app calls (see ../Sketch.kt): its size in bytes.
package me.xiaopan.sketch.cache

import android.content.Context

class g(context: Context, val maxSize: Int)
