// Stand-in for MoPub's full-screen ad activity (com.mopub.mobileads), an SDK that no registry serves here.
package com.mopub.mobileads

import android.app.Activity

open class MoPubActivity : Activity()
