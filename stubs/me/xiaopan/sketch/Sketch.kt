// Stand-in for the Sketch image library (me.xiaopan.sketch), which no registry serves; the app only
// sizes its memory cache, so the stand-in keeps that configuration and nothing else.
package me.xiaopan.sketch

import android.content.Context
import me.xiaopan.sketch.cache.LruMemoryCache

class Sketch private constructor() {
    val configuration = Configuration()

    class Configuration {
        /** The memory cache set by the app, or null. */
        var memoryCache: LruMemoryCache? = null
    }

    companion object {
        private val sketch = Sketch()

        @JvmStatic
        fun with(context: Context): Sketch = sketch
    }
}
