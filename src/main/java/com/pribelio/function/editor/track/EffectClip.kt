/*
 * Builds theme effect clips: create sets the effect layer, TRANS kind and index, then sets both
 * the trim range and the placement range to startTime through startTime + duration.
 */
package com.pribelio.function.editor.track

import com.pribelio.plugins.theme.Style
import com.pribelio.utils.MediaTypeChecker

/**
 * 主题特效片段
 */
class EffectClip : EditBean() {

    var style: Style? = null

    var index: Int = 0

    companion object {

        fun create(startTime: Long, duration: Long, index: Int): EffectClip {
            val clip = EffectClip()
            clip.layer = MediaTypeChecker.effectType()
            clip.kind = TRANS
            clip.index = index
            clip.trimRange(startTime, startTime + duration)
            clip.moveRange(startTime, startTime + duration)

            return clip
        }

    }
}
