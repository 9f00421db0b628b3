/*
 * Holds a clip's source range and its placement on the destination timeline as four mutable Long
 * values.
 */
package com.pribelio.function.editor.track

data class VideoTime(
    var srcStartTime: Long, var srcEndTime: Long,
    var dstStartTime: Long, var dstEndTime: Long
) {
    fun copy(): VideoTime {
        return VideoTime(srcStartTime, srcEndTime, dstStartTime, dstEndTime)
    }

    fun copyFrom(vt: VideoTime) {
        srcStartTime = vt.srcStartTime
        srcEndTime = vt.srcEndTime
        dstStartTime = vt.dstStartTime
        dstEndTime = vt.dstEndTime
    }
}
