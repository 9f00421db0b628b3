/*
 * Keeps a linear undo/redo history of editor actions and fills in the tip text each action
 * carries. push stores a new action and first drops every action past the cursor, so a new edit
 * made after some undos discards what could have been redone. undo returns the action at the
 * cursor and then steps back; redo steps forward and returns the action there. These methods only
 * move the cursor and hand back actions; they do not apply or revert anything. updateTips runs
 * inside push, so tips and undoTips are set before the action is stored, based on its subclass,
 * its type and, for property and list actions, its old and new values.
 */
package com.pribelio.function.editor.action

import android.view.Gravity
import com.pribelio.R
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.track.TextClip
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger

class ActionHistory {

    interface ChangeListener {
        fun onChange()
    }

    interface ActionListener {
        fun onAction(action: Action)
    }

    private val actions = Vector<Action>()
    /**
     * Index of the most recently applied action; -1 means there is nothing to undo. Entries after
     * it are undone actions that redo can return again.
     */
    private val cursor = AtomicInteger(-1)

    /**
     * Example: with [A, B, C] and cursor 1 (C undone), pushing D removes C, appends D and leaves
     * the cursor at 2, so C can no longer be redone.
     */
    fun push(action: Action) {
        // remove later actions
        val delta = actions.lastIndex - cursor.get()
        if (delta > 0) {
            // Deletes from the end downwards so the indices still to be removed stay valid after
            // each removal.
            for (i in actions.lastIndex downTo cursor.get() + 1) {
                actions.removeAt(i)
            }
        }

        // The action itself is mutated here, so its tips are already filled when callers later get
        // it back from undo or redo.
        updateTips(action)

        actions.add(action)
        cursor.incrementAndGet()
    }

    /**
     * Returns null when no undone action lies past the cursor; otherwise advances the cursor and
     * returns the action it now points to, so redo right after undo returns the same action that
     * undo returned.
     */
    fun redo(): Action? {
        return if (cursor.get() + 1 >= actions.size) {
            null
        } else {
            val action = actions[cursor.incrementAndGet()]
            action
        }
    }

    /**
     * Returns the current action first and then moves the cursor back one. With [A, B] and cursor
     * 1, undo returns B (cursor 0), then A (cursor -1), then null.
     */
    fun undo(): Action? {
        var size = actions.size
        val readPosition = cursor.get()
        return if (readPosition < 0 || size <= readPosition) {
            null
        } else {
            val action = actions[readPosition]
            cursor.decrementAndGet()
            action
        }
    }

    /**
     * Uses the same bound as redo, so it is true exactly when redo would return an action.
     */
    fun canRedo(): Boolean {
        return cursor.get() + 1 < actions.size
    }

    /**
     * Uses the same bounds as undo, so it is true exactly when undo would return an action.
     */
    fun canUndo(): Boolean {
        var size = actions.size
        val readPosition = cursor.get()
        return !(readPosition < 0 || size <= readPosition)
    }

    /**
     * Leaves the history in the same state as a new instance: empty, with the cursor at -1.
     */
    fun clear() {
        actions.clear()
        cursor.set(-1)
    }

    /**
     * tips describes the state the action produces and undoTips the state that undo restores; the
     * two differ only where old and new values are shown. For most kinds they are the same text.
     */
    private fun updateTips(action: Action) {
        // Branches are tested in order with is checks, so subclasses of AddAction, RemoveAction or
        // SwapAction get their parent's tip. A plain ClipAction or Action matches no branch and
        // keeps whatever tips it already had.
        when (action) {
            is AddAction -> {
                // A null clip leaves both tips untouched; the clip's layer selects the clip,
                // music, text or sticker prefix inside buildMediaTip.
                val clip = action.clip
                if (null != clip) {
                    action.tips = ActionTips.buildMediaTip(
                        clip.layer,
                        R.string.action_tips_suffix_add
                    )
                    action.undoTips = action.tips
                }
            }
            is RemoveAction -> {
                val clip = action.clip
                if (null != clip) {
                    action.tips = ActionTips.buildMediaTip(
                        clip.layer,
                        R.string.action_tips_suffix_remove
                    )
                    action.undoTips = action.tips
                }
            }
            is SwapAction -> {
                // A swap carries no clip, so its text is built from a fixed prefix and suffix.
                action.tips = ActionTips.buildTip(
                    R.string.action_tips_prefix_clip,
                    R.string.action_tips_suffix_exchange
                )
                action.undoTips = action.tips
            }
            is TrimAction -> {
                val clip = action.clip
                if (null != clip) {
                    action.tips = ActionTips.buildMediaTip(
                        clip.layer,
                        R.string.action_tips_suffix_trim
                    )
                    action.undoTips = action.tips
                }
            }
            is DurationAction -> {
                val clip = action.clip
                if (null != clip) {
                    action.tips = ActionTips.buildMediaTip(
                        clip.layer,
                        R.string.action_tips_suffix_duration
                    )
                    action.undoTips = action.tips
                }
            }
            is MoveAction -> {
                val clip = action.clip
                if (null != clip) {
                    // The suffix depends on type: a MoveAction whose type was changed to
                    // TYPE_ROTATE gets the rotate suffix, and any other type gets the move suffix.
                    // undoTips is built first, and tips copies it.
                    action.undoTips = ActionTips.buildMediaTip(
                        clip.layer,
                        when {
                            action.type == ActionType.TYPE_MOVE -> R.string.action_tips_suffix_move
                            action.type == ActionType.TYPE_ROTATE -> R.string.action_tips_suffix_rotate
                            else -> R.string.action_tips_suffix_move
                        }
                    )
                    action.tips = action.undoTips
                }
            }
            is PropertyAction -> {
                // oldValue and newValue are untyped; each case below casts them to whatever that
                // type stores.
                val old = action.oldValue
                val new = action.newValue
                when (action.type) {
                    // Applies only to text clips; for other clips both tips stay unset. The values
                    // must be Int gravity constants, otherwise the as Int casts throw.
                    ActionType.TYPE_TEXT_ALIGN -> {
                        if (action.clip is TextClip) {
                            // Only the exact START, END and CENTER values match. Combined flags,
                            // such as START or'ed with a vertical gravity, fall through to the
                            // unknown suffix.
                            fun gravityFormat(gravity: Int): Int {
                                return when (gravity) {
                                    Gravity.START ->
                                        R.string.action_tips_suffix_left
                                    Gravity.END ->
                                        R.string.action_tips_suffix_right
                                    Gravity.CENTER ->
                                        R.string.action_tips_suffix_center
                                    else -> R.string.action_tips_suffix_unknown
                                }
                            }

                            // The forward tip names the new alignment and the undo tip names the
                            // old one.
                            action.tips = ActionTips.buildTip(
                                R.string.action_tips_prefix_align,
                                gravityFormat(new as Int)
                            )
                            action.undoTips = ActionTips.buildTip(
                                R.string.action_tips_prefix_align,
                                gravityFormat(old as Int)
                            )
                        }
                    }
                    ActionType.TYPE_TEXT_INPUT -> {
                        action.tips = ActionTips.buildTip(
                            R.string.action_tips_prefix_text,
                            R.string.action_tips_suffix_input
                        )
                        action.undoTips = action.tips
                    }
                    ActionType.TYPE_VOLUME_CHANGE -> {
                        action.tips = ActionTips.buildTip(
                            R.string.action_tips_prefix_music_volume,
                            R.string.action_tips_suffix_change
                        )
                        action.undoTips = action.tips
                    }
                    ActionType.TYPE_TEXT_BACKGROUND -> {
                        if (action.clip is TextClip) {
                            action.tips = ActionTips.buildTip(
                                R.string.action_tips_prefix_text,
                                R.string.action_tips_suffix_background
                            )
                            action.undoTips = action.tips
                        }
                    }
                    // Safe casts are used here, so a value that is not an AspectRatio does not
                    // throw; its name is appended after the frame prefix.
                    ActionType.TYPE_FORMAT -> {
                        action.tips = ActionTips.buildTip(
                            R.string.action_tips_prefix_frame,
                            otherInfo = (new as? AspectRatio)?.name.toString()
                        )
                        action.undoTips = ActionTips.buildTip(
                            R.string.action_tips_prefix_frame,
                            otherInfo = (old as? AspectRatio)?.name.toString()
                        )
                    }
                    ActionType.TYPE_LAYOUT_BACKGROUND -> {
                        action.tips = ActionTips.buildTip(
                            R.string.action_tips_prefix_clip,
                            R.string.action_tips_suffix_background
                        )
                        action.undoTips = action.tips
                    }
                    ActionType.TYPE_COLOR -> {
                        if (action.clip is TextClip) {
                            action.tips = ActionTips.buildTip(
                                R.string.action_tips_prefix_text,
                                R.string.action_tips_suffix_color
                            )
                            action.undoTips = action.tips
                        }
                    }
                    ActionType.TYPE_OPACITY -> {
                        // Text clips only; both values must be Int. The number is appended as
                        // text, so a new value of 80 gives the opacity prefix followed by 80.
                        if (action.clip is TextClip) {
                            action.tips = ActionTips.buildTip(
                                R.string.action_tips_prefix_opacity,
                                otherInfo = (new as Int).toString()
                            )
                            action.undoTips = ActionTips.buildTip(
                                R.string.action_tips_prefix_opacity,
                                otherInfo = (old as Int).toString()
                            )
                        }
                    }
                    ActionType.TYPE_REPLACE -> {
                        // Built from the clip's layer in the same way as add and remove.
                        val clip = action.clip
                        if (null != clip) {
                            action.tips = ActionTips.buildMediaTip(
                                clip.layer,
                                R.string.action_tips_suffix_replace
                            )
                            action.undoTips = action.tips
                        }
                    }
                    else -> {
                    }
                }
            }
            is ListAction -> {
                // oldValues and newValues are positional lists whose layout depends on the type.
                val old = action.oldValues
                val new = action.newValues
                when (action.type) {
                    ActionType.TYPE_FONT_CHANGE -> {
                        // Index 0 holds the font name and index 1 its path. Both lists need at
                        // least two entries when they are non-null, otherwise get throws.
                        var oldFontName = old?.get(0) as? String
                        var oldFontPath = old?.get(1) as? String
                        var newFontName = new?.get(0) as? String
                        var newFontPath = new?.get(1) as? String
                        // The ?: fallback only covers null: a null name falls back to the path and
                        // then to unknown. An empty name stays empty and becomes Default below, so
                        // ["", "/a.ttf"] shows Default, not the path.
                        oldFontName = oldFontName ?: oldFontPath ?: "unknown"
                        newFontName = newFontName ?: newFontPath ?: "unknown"
                        if (oldFontName.isEmpty()) {
                            oldFontName = "Default"
                        }
                        if (newFontName.isEmpty()) {
                            newFontName = "Default"
                        }
                        action.tips = ActionTips.buildTip(
                            R.string.action_tips_prefix_font,
                            otherInfo = newFontName
                        )
                        action.undoTips = ActionTips.buildTip(
                            R.string.action_tips_prefix_font,
                            otherInfo = oldFontName
                        )
                    }
                    ActionType.TYPE_THEME -> {
                        action.tips = ActionTips.buildTip(
                            R.string.action_tips_suffix_theme,
                            R.string.action_tips_suffix_change
                        )
                        action.undoTips = action.tips
                    }
                    ActionType.TYPE_FORMAT -> {
                        // Index 0 is a mode Int: 0 selects the frame prefix and any other value
                        // the crop prefix. Index 1 is the AspectRatio whose name is appended, so
                        // newValues [1, r] gives the crop prefix plus r's name. Missing or
                        // mistyped entries fall back to 0.
                        val oldType = old?.get(0) as? Int ?: 0
                        val oldRatio = old?.get(1) as? AspectRatio ?: 0
                        val newType = new?.get(0) as? Int ?: 0
                        val newRatio = new?.get(1) as? AspectRatio ?: 0
                        action.undoTips = ActionTips.buildTip(
                            if (oldType == 0) R.string.action_tips_prefix_frame
                            else R.string.action_tips_prefix_crop,
                            otherInfo = (oldRatio as? AspectRatio)?.name.toString()
                        )
                        action.tips = ActionTips.buildTip(
                            if (newType == 0) R.string.action_tips_prefix_frame
                            else R.string.action_tips_prefix_crop,
                            otherInfo = (newRatio as? AspectRatio)?.name.toString()
                        )
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
