package com.pribelio.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pribelio.R

/**
 * The overlay shown while a video is saved: a progress bar that creeps forward while the export
 * runs, fills up when it ends, and a cancel button.
 */
class SavingVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * A max of 10000 gives the bar steps of a hundredth of a percent; 5000 is half.
     */
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = MAX }
    private val cancelButton = Button(context).apply { setText(R.string.video_edit_dialog_btn_cancel) }
    private var animator: ValueAnimator? = null

    init {
        setBackgroundColor(Color.parseColor("#CC000000"))
        // Clickable so taps do not fall through to the editor while saving.
        isClickable = true
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(TextView(context).apply {
                setText(R.string.video_edit_saving)
                setTextColor(Color.WHITE)
            })
            addView(progressBar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(cancelButton)
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            // These margins are raw pixels, not dp.
            leftMargin = 48
            rightMargin = 48
        })
    }

    val progress: Int get() = progressBar.progress

    fun setCancelClickListener(listener: OnClickListener) = cancelButton.setOnClickListener(listener)

    /** Shows the overlay from zero. */
    fun reset() {
        // Cancelled first, or a running animation's next frame would write old progress back over
        // 0.
        animator?.cancel()
        progressBar.progress = 0
        visibility = View.VISIBLE
    }

    /** Moves the bar to [target] (of 10000) over [duration] ms. */
    fun animateTo(duration: Long, target: Int) {
        // Starts from the bar's current value, so repeated calls chain without a jump. Targets
        // above MAX are clamped.
        animate(progressBar.progress, target.coerceAtMost(MAX), duration, null)
    }

    /** Stops and hides the overlay at once. */
    fun setProgress() {
        animator?.cancel()
        visibility = View.GONE
    }

    /** Hides the overlay after [delay] ms. */
    fun setProgress(delay: Long) {
        // Any animation stops now, so the bar holds its value until the overlay hides.
        animator?.cancel()
        postDelayed({ visibility = View.GONE }, delay)
    }

    /** Fills the bar, then runs [then]. */
    fun onComplete(then: Runnable) {
        // The fill takes 300 ms from wherever the bar is.
        animate(progressBar.progress, MAX, COMPLETE_MILLIS, then)
    }

    fun release() {
        animator?.cancel()
        animator = null
    }

    private fun animate(from: Int, to: Int, duration: Long, then: Runnable?) {
        // Only one animator runs at a time. The old one is cancelled so it stops writing progress.
        animator?.cancel()
        animator = ValueAnimator.ofInt(from, to).apply {
            this.duration = duration
            addUpdateListener { progressBar.progress = it.animatedValue as Int }
            // onAnimationEnd also fires after cancel(), so [then] still runs when reset, release
            // or another animate cuts the fill short.
            if (then != null) addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = then.run()
            })
            start()
        }
    }

    companion object {
        private const val MAX = 10000
        private const val COMPLETE_MILLIS = 300L
    }
}
