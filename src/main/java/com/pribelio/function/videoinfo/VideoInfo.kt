/*
 * Mutable holder for one video's source properties and for the sizes, cut points, scale and
 * translation factors and edit state used when processing it. Setting videoWidth or videoHeight
 * rounds the value down to an even number.
 */
package com.pribelio.function.videoinfo

import android.graphics.Bitmap
import com.pribelio.function.editor.track.EditBean

class VideoInfo {
    var path: String? = null
    var rotation: Int = 0
    var width: Int = 0
    var height: Int = 0
    var bitRate: Int = 0
    var frameRate: Int = 0
    var frameInterval: Int = 0
    var duration: Int = 0
    var expWidth: Int = 0
    var expHeight: Int = 0
    var cutPoint: Int = 0
    var cutDuration: Int = 0
    var translateXFactor: Float = 0.0F
    var translateYFactor: Float = 0.0F
    var videoWidth: Int = 0
        set(value) {
            // Integer division drops the odd pixel, so 1081 becomes 1080. Negative values round
            // toward zero, so -3 becomes -2.
            field = value / 2 * 2
        }
    var videoHeight: Int = 0
        set(value) {
            field = value / 2 * 2
        }
    var scaleXFactor: Float = 0.0F
    var scaleYFactor: Float = 0.0F
    var angle: Int = 0
    var bitmap: Bitmap? = null
    var editInfo: EditBean = EditBean()
    var displayWidth: Int = 0
    var displayHeight: Int = 0
    var cropWidth: Int = 0
    var cropHeight: Int = 0
    var cutEnd: Int = 0

    /**
     * Lists the core fields only; bitmap, editInfo, the display and crop sizes and cutEnd are left
     * out.
     */
    override fun toString(): String {
        return "VideoInfo(path=$path, rotation=$rotation, width=$width, height=$height, bitRate=$bitRate, frameRate=$frameRate, " +
                "frameInterval=$frameInterval, duration=$duration, expWidth=$expWidth, expHeight=$expHeight, cutPoint=$cutPoint, " +
                "cutDuration=$cutDuration, translateXFactor=$translateXFactor, translateYFactor=$translateYFactor, " +
                "videoWidth=$videoWidth, videoHeight=$videoHeight, scaleXFactor=$scaleXFactor, scaleYFactor=$scaleYFactor, " +
                "angle=$angle)"
    }


}
