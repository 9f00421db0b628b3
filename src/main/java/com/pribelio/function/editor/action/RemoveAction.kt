/*
 * Action recording a clip removal; its type is TYPE_REMOVE and index defaults to 0.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

open class RemoveAction(clip: EditBean? = null) : ClipAction(clip) {
    init {
        type = ActionType.TYPE_REMOVE
    }

    var index: Int = 0
}
