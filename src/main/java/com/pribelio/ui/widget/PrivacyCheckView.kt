/*
 * Shows a consent panel with a check icon, a privacy-policy link text and a confirm button.
 * onFinishInflate binds the views, chooses which text acts as the underlined link by layout
 * direction, styles the texts and routes all clicks to onClick. onClick toggles the check, opens
 * the policy page or confirms, and confirming notifies the listener and hides the panel.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pribelio.R
import com.pribelio.utils.BrowserOpener
import com.pribelio.utils.TextStyler

class PrivacyCheckView : RelativeLayout, View.OnClickListener {

    private lateinit var mIvCheck: ImageView
    private lateinit var mTvCheck: TextView
    private lateinit var mTvMessage: TextView
    private lateinit var mBtnCheck: Button

    /**
     * updateCheckState runs only on toggles, so the views keep their inflated look until the first
     * tap on the icon.
     */
    private var checked = true
    private var listener: OnPrivacyViewClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Hard casts, so a missing or mismatched id throws during inflation.
        mIvCheck = findViewById<View>(R.id.iv_check_privacy) as ImageView
        mTvCheck = findViewById<View>(R.id.tv_check_privacy) as TextView
        mTvMessage = findViewById<View>(R.id.tv_privacy_pre) as TextView
        mBtnCheck = findViewById<View>(R.id.btn_privacy_check) as Button

        val config = resources.configuration
        // In right-to-left layouts the two texts swap strings and tv_privacy_pre becomes the link;
        // both ids reach the same branch in onClick.
        if (config.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            mTvMessage.setText(R.string.privacy_message)
            mTvCheck.setText(R.string.privacy_message_pre)

            // Assigning flags replaces all paint flags with anti-aliasing plus underline.
            mTvMessage.paint.flags = Paint.ANTI_ALIAS_FLAG or Paint.UNDERLINE_TEXT_FLAG
            mTvMessage.setOnClickListener(this)
        } else {
            mTvCheck.paint.flags = Paint.ANTI_ALIAS_FLAG or Paint.UNDERLINE_TEXT_FLAG
            mTvCheck.setOnClickListener(this)
        }

        TextStyler.applyTo(mBtnCheck)
        val views = arrayOf(mTvCheck, mTvMessage, findViewById<View>(R.id.tv_copyright) as TextView)
        TextStyler.applyToAll(*views)

        mIvCheck.setOnClickListener(this)
        mBtnCheck.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_check_privacy -> {
                checked = !checked
                updateCheckState()
            }
            R.id.tv_check_privacy, R.id.tv_privacy_pre -> {
                BrowserOpener.openUrl(context, "https://policy.example/privacy")
            }
            R.id.btn_privacy_check -> {
                // Without a listener the tap does nothing and the panel stays visible.
                listener?.let {
                    it.onConfirm()
                    visibility = GONE
                }
            }
        }
    }

    private fun updateCheckState() {
        // Unchecking makes the button unclickable, so confirm cannot fire until the icon is
        // checked again.
        mBtnCheck.isClickable = checked
        mBtnCheck.setBackgroundResource(if (checked) R.drawable.privacy_button else R.drawable.privacy_button_disabled)
        mIvCheck.setImageResource(if (checked) R.drawable.privacy_icon_choose else R.drawable.privacy_icon_choose_bg)
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnPrivacyViewClickListener(onPrivacyViewClickListener: OnPrivacyViewClickListener) {
        listener = onPrivacyViewClickListener
    }

    interface OnPrivacyViewClickListener {

        fun onConfirm()
    }
}
