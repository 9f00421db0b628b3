/*
 * Holds the package and activity class name of one share handler, used to build a ComponentName.
 */
package com.pribelio.function.share

class ShareTarget(val pkg: String = "", val activityName: String = "")
