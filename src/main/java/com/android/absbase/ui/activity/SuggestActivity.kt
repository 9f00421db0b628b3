package com.android.absbase.ui.activity

import android.app.Activity

/**
 * The framework's own house-ad screen.
 */
open class SuggestActivity : Activity()
