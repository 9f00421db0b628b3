package com.pribelio

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for at most [seconds]. */
fun await(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // One last idle runs work posted since the final check, so a late result still counts before
    // asserting.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("not done in $seconds s", done())
}
