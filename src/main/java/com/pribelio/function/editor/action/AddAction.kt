/*
 * Action recording a clip being added; its type is set to TYPE_ADD on construction.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

open class AddAction(clip: EditBean? = null) : ClipAction(clip) {
    init {
        type = ActionType.TYPE_ADD
    }
}
