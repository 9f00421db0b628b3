// Stand-in for display.io's full-screen ad activity (see Controller.kt).
package io.display.sdk

import android.app.Activity

open class DioActivity : Activity()
