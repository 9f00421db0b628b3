package com.pribelio.app

import android.support.v4.app.Fragment

/** Base of the app's fragments. */
open class BaseFragment : Fragment()
