/*
 * Drives EditorController with StickerEffect clips of given lengths and checks where they land on
 * the timeline and how delete, add, trim and reorder are undone and redone; the last test checks
 * ActionHistory's cursor alone. Each test builds its own controller through editor(), so its
 * history starts empty.
 */
package com.pribelio.function.editor

import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.AddAction
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.function.editor.track.VideoTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun clip(length: Long) = StickerEffect().apply { timeRange = VideoTime(0, length, 0, length) }

    /**
     * Clips are handed over through replaceBeans; the first test shows this leaves nothing to
     * undo.
     */
    private fun editor(vararg lengths: Long): EditorController {
        val editor = EditorController(context)
        editor.replaceBeans(BeanGroup().apply { addBeans(lengths.map { clip(it) }) })
        return editor
    }

    private fun ranges(editor: EditorController) =
        editor.getActiveBeans().map { it.timeRange.dstStartTime to it.timeRange.dstEndTime }

    @Test
    fun clipsAreLaidEndToEndAndTheTotalIsTheirSum() {
        val editor = editor(3000, 2000, 1000)
        // Each clip starts 1 ms after the previous one ends (3000 → 3001), yet the total is 6000,
        // the plain sum of the lengths, not the last end 6002.
        assertEquals(listOf(0L to 3000L, 3001L to 5001L, 5002L to 6002L), ranges(editor))
        assertEquals(6000L, editor.mainTrack.totalDuration)
    }

    @Test
    fun deletedClipComesBackAtItsPlaceOnUndoAndGoesAgainOnRedo() {
        val editor = editor(3000, 2000, 1000)
        val middle = editor.getActiveBeans()[1]
        var changes = 0
        editor.actionListener = object : ActionHistory.ChangeListener { override fun onChange() { changes++ } }

        editor.deleteBean(middle)
        // The last clip moves up to start 1 ms after the first, 3001 to 4001.
        assertEquals(listOf(0L to 3000L, 3001L to 4001L), ranges(editor))
        assertTrue(editor.canUndo())
        assertFalse(editor.canRedo())

        editor.undo(context)
        // Undo puts back the same object at its old index, not a copy.
        assertSame(middle, editor.getActiveBeans()[1])
        assertEquals(listOf(0L to 3000L, 3001L to 5001L, 5002L to 6002L), ranges(editor))
        assertEquals("Clip removed", ShadowToast.getTextOfLatestToast())
        assertFalse(editor.canUndo())
        assertTrue(editor.canRedo())

        editor.redo(context)
        assertEquals(2, editor.getActiveBeans().size)
        // Delete, undo and redo each notify the listener once.
        assertEquals(3, changes)
    }

    @Test
    fun addedClipIsRemovedOnUndoAndANewEditDropsTheRedo() {
        val editor = editor(1000)
        val added = clip(500)
        editor.addMainBean(added)
        // An added clip goes after the last one, 1001 to 1501.
        assertEquals(listOf(0L to 1000L, 1001L to 1501L), ranges(editor))

        editor.undo(context)
        assertEquals(1, editor.getActiveBeans().size)
        // A new edit after an undo must drop the undone add from the redo side.
        editor.addMainBean(clip(700))
        assertFalse(editor.canRedo())
        editor.undo(context)
        // The first undo removes the 700 ms clip; the second has nothing left to undo.
        editor.undo(context)
        assertFalse(editor.canUndo())
        assertEquals(1, editor.getActiveBeans().size)
    }

    @Test
    fun trimIsOneActionAndUndoRestoresTheRange() {
        val editor = editor(3000, 2000)
        val first = editor.getActiveBeans()[0]
        editor.resizeBean(first, 500, 2500, false)
        // Two resize calls, the first with false and the second with true, must leave a single
        // undoable action.
        editor.resizeBean(first, 1000, 2500, true)
        // 2500 - 1000 = 1500, and the next clip starts 1 ms after it, at 1501.
        assertEquals(1500L, first.duration)
        assertEquals(1501L, editor.getActiveBeans()[1].timeRange.dstStartTime)

        editor.undo(context)
        // Undo restores the range from after the first call, source 500 to 2500 placed at 0 to
        // 2000, and one undo empties the history.
        assertEquals(VideoTime(500, 2500, 0, 2000), first.timeRange)
        assertFalse(editor.canUndo())
    }

    @Test
    fun reorderIsRecordedAndUndone() {
        val editor = editor(1000, 2000)
        val (a, b) = editor.getActiveBeans()
        assertTrue(editor.reorderByIds(listOf(b.id, a.id)))
        assertEquals(listOf(b, a), editor.getActiveBeans())
        // Same old and new order is no change; the single undo below proves nothing was recorded
        // for it.
        assertFalse(editor.changeOrder(listOf(b.id, a.id), listOf(b.id, a.id)))

        editor.undo(context)
        assertEquals(listOf(a, b), editor.getActiveBeans())
        editor.redo(context)
        assertEquals(listOf(b, a), editor.getActiveBeans())
    }

    @Test
    fun historyCursorStaysInRange() {
        val history = ActionHistory()
        // An empty history returns null both ways instead of failing.
        assertNull(history.undo())
        assertNull(history.redo())
        val first = AddAction(EditBean())
        val second = AddAction(EditBean())
        history.push(first)
        history.push(second)
        assertSame(second, history.undo())
        assertSame(first, history.undo())
        assertNull(history.undo())
        // After two undos redo replays the oldest action first.
        assertSame(first, history.redo())
        history.push(AddAction(EditBean()))
        // A push after an undo discards what could have been redone.
        assertFalse(history.canRedo())
    }
}
