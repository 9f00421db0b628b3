/*
 * Records a clip being moved, rotated or otherwise transformed, using nullable from and to
 * positions, tracks and coordinates, plus scale, rotation and alpha.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.track.EditBean

class MoveAction : Action() {
    init {
        type = ActionType.TYPE_MOVE
    }

    var fromPosition: Int? = null
    var toPosition: Int? = null
    var clip: EditBean? = null
    var fromTrack: Int? = null
    var toTrack: Int? = null
    var startX: Float? = null
    var startY: Float? = null
    var endX: Float? = null
    var endY: Float? = null
    var scale: Float? = null
    var rotation: Float? = null
    var alpha: Float? = null

    /**
     * Mergeable only with another MoveAction whose clip id and every recorded field are equal;
     * null or any other Action subclass returns false. type and tips are not compared, so a move
     * and a rotate with identical fields still count as mergeable.
     */
    override fun canMergeWith(action: Action?): Boolean {
        if (!super.canMergeWith(action)) return false

        if (action is MoveAction) {
            // Clips are compared by id through safe calls, so two actions that both have null
            // clips are equal on that check.
            if (action.clip?.id != clip?.id ||
                action.fromTrack != fromTrack ||
                action.toTrack != toTrack ||
                action.fromPosition != fromPosition ||
                action.toPosition != toPosition ||
                action.startX != startX ||
                action.startY != startY ||
                action.endX != endX ||
                action.endY != endY ||
                action.scale != scale ||
                action.rotation != rotation ||
                action.alpha != alpha
            ) {
                return false
            }
            return true
        }

        return false
    }
}
