// Stand-in for Unity's full-screen ad activity (com.unity3d.ads.adunit), an SDK that no registry serves here.
package com.unity3d.ads.adunit

import android.app.Activity

open class AdUnitActivity : Activity()
