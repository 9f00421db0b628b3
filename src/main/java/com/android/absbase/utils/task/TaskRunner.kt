package com.android.absbase.utils.task

/** Posts work to the main thread. */
typealias TaskRunner = com.android.absbase.utils.ThreadUtils
