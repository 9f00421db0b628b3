// Stand-in for Vungle's full-screen ad activity (com.vungle.warren), an SDK that no registry serves here.
package com.vungle.warren

import android.app.Activity

open class AdActivity : Activity()
