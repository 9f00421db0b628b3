// Stand-in for one of IronSource's own full-screen activities (see com/ironsource/mediationsdk/IronSource.kt).
package com.ironsource.sdk.controller

import android.app.Activity

open class ControllerActivity : Activity()
