// Stand-in for display.io's translucent full-screen ad activity (see Controller.kt).
package io.display.sdk

open class DioTranslucentActivity : DioActivity()
