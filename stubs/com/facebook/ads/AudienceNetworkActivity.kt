// Stand-in for Facebook's full-screen ad activity (com.facebook.ads), an SDK that no registry serves here.
package com.facebook.ads

import android.app.Activity

open class AudienceNetworkActivity : Activity()
