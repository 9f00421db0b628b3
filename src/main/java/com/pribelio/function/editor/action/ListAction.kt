package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

/**
 * Type is not set here, and the tips depend on the caller assigning one.
 */
class ListAction(clip: EditBean? = null) : ClipAction(clip) {
    var oldValues: ArrayList<Any>? = null
    var newValues: ArrayList<Any>? = null
    var extraValues: ArrayList<Any>? = null

}
