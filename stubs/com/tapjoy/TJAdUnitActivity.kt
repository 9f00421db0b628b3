// Stand-in for Tapjoy's full-screen ad activity (com.tapjoy), an SDK that no registry serves here.
package com.tapjoy

import android.app.Activity

open class TJAdUnitActivity : Activity()
