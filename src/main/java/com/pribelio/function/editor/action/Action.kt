/*
 * Base record for an editor action: its type, forward and undo tip texts, a next link, and a merge
 * test that accepts any non-null action.
 */
package com.pribelio.function.editor.action

open class Action {

    var type: ActionType = ActionType.TYPE_UNKNOWN

    var tips: String? = null

    var undoTips: String? = null

    var next: Action? = null

    /**
     * 是否与另一个Action可合并
     */
    open fun canMergeWith(action: Action?): Boolean {
        return action != null
    }
}
