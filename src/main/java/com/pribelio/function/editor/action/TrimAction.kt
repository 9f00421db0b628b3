/*
 * Action recording a clip trim; its type is set to TYPE_TRIM on construction.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

class TrimAction(clip: EditBean? = null) : ClipAction(clip) {
    init {
        type = ActionType.TYPE_TRIM
    }

}
