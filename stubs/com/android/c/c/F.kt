// Stand-in for the install-referrer details (see c.kt): c() the referrer, m() the install time and
// n() the click time, both in seconds.
package com.android.c.c

class F(private val referrer: String, private val installSeconds: Long, private val clickSeconds: Long) {
    fun c(): String = referrer

    fun m(): Long = installSeconds

    fun n(): Long = clickSeconds
}
