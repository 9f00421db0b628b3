/*
 * Clip action holding positional old, new and extra value lists; ActionHistory reads the entries
 * according to the action's type.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

class ListAction(clip: EditBean? = null) : ClipAction(clip) {
    var oldValues: List<Any?>? = null
    var newValues: List<Any?>? = null
    var extraValues: List<Any?>? = null

}
