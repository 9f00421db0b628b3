/*
 * Action swapping clips, recorded as source and target index lists, both empty by default.
 */
package com.pribelio.function.editor.action

open class SwapAction : Action() {
    init {
        type = ActionType.TYPE_SWAP
    }

    var sourceIndices: List<Int> = arrayListOf()
    var targetIndices: List<Int> = arrayListOf()
}
