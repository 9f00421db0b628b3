package com.pribelio.app

import android.support.v4.app.FragmentActivity

/**
 * Base of the app's screens (support fragments included).
 */
open class Base2Activity : FragmentActivity()
