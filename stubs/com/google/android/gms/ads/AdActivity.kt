// Stand-in for AdMob's full-screen ad activity (com.google.android.gms.ads), an SDK that no registry serves here.
package com.google.android.gms.ads

import android.app.Activity

open class AdActivity : Activity()
