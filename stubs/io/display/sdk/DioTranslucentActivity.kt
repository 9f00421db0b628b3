// Stand-in for display.io's translucent full-screen ad activity (see DioActivity.kt).
package io.display.sdk

open class DioTranslucentActivity : DioActivity()
