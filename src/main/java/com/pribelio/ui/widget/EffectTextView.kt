package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.EditText
import com.android.absbase.utils.DisplayUtils
import com.pribelio.function.AppConstants
import com.pribelio.function.online.OnlineDataManager
import java.io.File

/**
 * The editable caption of a text clip on the preview. In hollow mode the letters are cut out of
 * the background colour.
 */
class EffectTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    private var hollow = false
    private val clearMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /** The visibility the clip last gave this view. */
    var prevVisibility = VISIBLE
        private set

    init {
        // The view draws into its own offscreen bitmap, so CLEAR in hollow mode erases only this
        // view's pixels, showing the background colour cut by the letters, and not what lies
        // behind the view.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setPrevVisibility(visibility: Int) {
        prevVisibility = visibility
    }

    fun resetScroll() = scrollTo(0, 0)

    fun setCursorColor(color: Int) {
        // textCursorDrawable exists only from Q; older devices keep the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textCursorDrawable = GradientDrawable().apply {
                setColor(color)
                // The cursor is 2 dp wide.
                setSize(DisplayUtils.dpToPx(context, 2f), 1)
            }
        }
    }

    fun setHollowMode(hollow: Boolean) {
        this.hollow = hollow
        invalidate()
    }

    /** Sets the typeface: a downloaded font by its file name, or a font file or asset by its path. */
    fun applyEffect(fontNameOrPath: String, byName: Boolean = false) {
        typeface = loadTypeface(context, fontNameOrPath, byName)
    }

    override fun onDraw(canvas: Canvas) {
        // CLEAR is set only around this draw and removed afterwards, so the shared paint carries
        // no erase mode into other uses.
        paint.xfermode = if (hollow) clearMode else null
        super.onDraw(canvas)
        paint.xfermode = null
    }

    companion object {
        fun loadTypeface(context: Context, fontNameOrPath: String, byName: Boolean): Typeface {
            // An empty name or path gives the default typeface.
            if (fontNameOrPath.isEmpty()) return Typeface.DEFAULT
            // By name, the file is looked up in the font folder under the app data directory.
            val file = if (byName) File(File(AppConstants.dataDir, OnlineDataManager.FONT), fontNameOrPath) else File(fontNameOrPath)
            return try {
                if (file.isFile) Typeface.createFromFile(file)
                else Typeface.createFromAsset(context.assets, fontNameOrPath.removePrefix("assets://"))
            } catch (e: RuntimeException) {
                Typeface.DEFAULT
            }
        }
    }
}
