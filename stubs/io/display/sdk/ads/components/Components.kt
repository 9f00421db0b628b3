// Stand-in for display.io's ad components (see ../../SdkCore.kt): the web view container of an HTML
// ad (its content counts as loaded once on screen), the viewability tracker (it reports how much of its view shows
// after each layout), and the measurement session, which records nothing.
package io.display.sdk.ads.components

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

class WebViewContainer(context: Context) {
    interface OnCloseListener {
        fun onClose()
    }

    interface OnLoadListener {
        fun onLoad()
    }

    interface OnCloseButtonShownListener {
        fun onCloseButtonShown()
    }

    private val layout = RelativeLayout(context)
    private val webView = WebView(context)
    private val closeButton = ImageButton(context)
    private var closeListener: OnCloseListener? = null
    private var loadListener: OnLoadListener? = null
    private var closeShownListener: OnCloseButtonShownListener? = null

    init {
        layout.addView(webView, RelativeLayout.LayoutParams(-1, -1))
        layout.addView(closeButton, RelativeLayout.LayoutParams(-2, -2).apply { addRule(RelativeLayout.ALIGN_PARENT_RIGHT) })
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeButton.setOnClickListener { closeListener?.onClose() }
        // the content counts as loaded, and its close button as shown, once it is on screen
        layout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                layout.removeOnAttachStateChangeListener(this)
                Handler(Looper.getMainLooper()).post {
                    loadListener?.onLoad()
                    closeShownListener?.onCloseButtonShown()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun loadContent(markup: String) {
        webView.loadDataWithBaseURL(null, markup, "text/html", "utf-8", null)
    }

    fun getLayout(): RelativeLayout? = layout

    fun getContentView(): View = webView

    fun getWebView(): WebView = webView

    fun getCloseButton(): View? = closeButton

    fun pxToDp(px: Int): Int = (px / layout.resources.displayMetrics.density).toInt()

    /** The stand-in's container looks the same whatever the options. */
    fun setOption(name: String, value: Any) {}

    fun resume() = webView.onResume()

    fun pause() = webView.onPause()

    fun setOnCloseListener(listener: OnCloseListener) {
        closeListener = listener
    }

    fun setOnLoadListener(listener: OnLoadListener) {
        loadListener = listener
    }

    fun setOnCloseButtonShownListener(listener: OnCloseButtonShownListener) {
        closeShownListener = listener
    }
}

class ViewabilityTracker(private val intervalMillis: Long) {
    interface ViewabilityListener {
        fun onViewabilityChanged(percentInViewport: Int)
    }

    private var listener: ViewabilityListener? = null
    private var view: View? = null
    private val layoutListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        val rect = Rect()
        val area = v.width * v.height
        val percent = if (area > 0 && v.getGlobalVisibleRect(rect)) rect.width() * rect.height() * 100 / area else 0
        listener?.onViewabilityChanged(percent)
    }

    fun setListener(listener: ViewabilityListener) {
        this.listener = listener
    }

    fun setView(view: View) {
        this.view = view
        view.addOnLayoutChangeListener(layoutListener)
    }

    fun stop() {
        view?.removeOnLayoutChangeListener(layoutListener)
    }
}

class AdSessionManager private constructor() {
    class Session

    fun createSession(content: Any?, view: View): Session = Session()

    companion object {
        private val manager = AdSessionManager()

        @JvmStatic
        fun getInstance(): AdSessionManager = manager
    }
}
