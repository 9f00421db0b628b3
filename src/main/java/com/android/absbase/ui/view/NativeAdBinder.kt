/*
 * Binds a cached ad into a prepared container view and handles its clicks and closing; the ad is
 * looked up by a key carried in an Intent. The companion factory builds a binder by finding child
 * views by resource id. bindIntent then checks the required views and clears any earlier ad
 * through resetState. It either fills the title, body, cover, icon and options views from an
 * AdViewDecorator, or adds a BannerAd's own view to the container. Clicks on registered views go
 * through onClick, and performPrimaryClick queues text fitting and a width split for the next
 * pre-draw pass; destroy cancels image loads, resets state and hides the container.
 */
package com.android.absbase.ui.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ad.config.AdSdkSettings
import com.ad.config.cache.AdCacheManager
import com.ad.config.cache.Wrapper
import com.ads.sdk.core.adapter.AdAdapter
import com.ads.sdk.core.adapter.AdViewDecorator
import com.ads.sdk.core.adapter.AdapterExecutor
import com.ads.sdk.core.adapter.BannerAd
import com.ads.facebook.NativeAdAdapter
import com.ads.sdk.core.adapter.marked.MarkedAd
import com.ads.sdk.core.adapter.tagged.TaggedAd
import com.ads.sdk.core.adapter.unmarked.UnmarkedAd
import com.ads.sdk.core.adapter.unmarked.UnmarkedAdapter
import com.ads.sdk.util.image.ImageLoader
import com.all.`in`.one.R
import com.android.absbase.AppContext
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.task.TaskRunner
import com.google.android.gms.ads.NativeExpressAdView

/**
 * Native ad view binder/controller. Binds AdAdapter data to UI elements in a container.
 */
class NativeAdBinder(private val adView: ViewGroup) : View.OnClickListener {
    /**
     * Set once in init from the two debug switches; when true, bindIntent throws for a
     * NativeAdAdapter that yields no media view instead of falling back to an image.
     */
    private val debugMode: Boolean
    /**
     * Collects the options view added during a decorated bind; resetState empties it.
     */
    private val nativeViews = mutableListOf<View>()
    /**
     * Views whose clicks onClick turns into performPrimaryClick; registerClickListeners rebuilds
     * the list from layoutType and materialType, and resetState removes the listener from each
     * before clearing it.
     */
    private val clickViews = mutableListOf<View>()
    /**
     * Union of the click views, the call-to-action and the primary click view, gathered at the end
     * of a successful bindIntent and cleared by resetState.
     */
    private val trackedViews = mutableListOf<View>()
    private val pendingViews = mutableListOf<View>()

    /**
     * Button beside the call-to-action; adjustMediaWidth hides it, then shows it with its share of
     * the width once measured, and a click on it closes the ad.
     */
    var cancelButton: View? = null
    /**
     * A click on it removes adView from its parent and closes; resetState attaches this binder as
     * its listener again on every bind.
     */
    var closeButton: View? = null
    /**
     * The BannerAd view added directly to adView; resetState removes it both from whatever parent
     * it has and from adView.
     */
    private var expressAdView: View? = null
    /**
     * Background resource shown on cover and image views while images load; a bind keeps the
     * previous value unless the intent carries key_12.
     */
    private var placeholderRes: Int = 0
    var ratingBar: RatingBar? = null
    var iconLayout: ViewGroup? = null
    var optionsLayoutInTag: ViewGroup? = null
    var callToActionView: View? = null
    /**
     * The view clicked by performPrimaryClick: the call-to-action for decorated ads and the banner
     * view for banner ads.
     */
    private var primaryClickView: View? = null
    /**
     * True only when the bound ad's material type is 12; makes applyPendingState split the width
     * between the call-to-action and the cancel button.
     */
    private var shouldFixWidth: Boolean = false
    /**
     * resetState sets this to null, and bindIntent runs resetState before it loads any image, so a
     * listener set before bindIntent hears nothing from that bind.
     */
    var listener: ImageLoadCallback? = null
    /**
     * Read from key_6; adjustMediaWidth clamps it to 0..100 and uses it as the cancel button's
     * percentage of the call-to-action width.
     */
    private var autoCloseDelay: Int = 0
    /**
     * Hidden when the intent's key_15 flag is set and shown otherwise.
     */
    var tagLayout: ViewGroup? = null

    /**
     * The bound adapter, or null when the cached object is not an AdAdapter; bindIntent compares
     * it by identity to skip rebinding the same ad.
     */
    var adData: AdAdapter? = null
        private set
    var iconView: ImageView? = null
        private set
    private var mediaView: View? = null
    var adMarkView: View? = null
    var coverLayout: ViewGroup? = null
    var optionsLayout: ViewGroup? = null
    var nativeLayout: ViewGroup? = null
    var titleView: TextView? = null
    var bodyView: TextView? = null
    var coverImageView: ImageView? = null
        private set
    var coverView: View? = null
    /**
     * Type code from AdCacheManager.getAdType; the values 12 and 23 change width handling, click
     * registration and text limits.
     */
    var materialType: Int = 0
        private set
    /**
     * Read from key_9 with default true; lets applyPendingState run ellipsizeTexts.
     */
    private var autoEllipsize: Boolean = false
    /**
     * True once the title or body was found too long; it hides the body and stops the body check,
     * and the next decorated bind resets it and shows the body again.
     */
    var ellipsized: Boolean = false
    /**
     * Read from key_5, where 0 or a missing value becomes 5, and 3 becomes 5 unless materialType
     * is 12. Values 1, 2 and 4 make the images clickable, 2 also makes the whole container
     * clickable, and with 3 a container click closes the ad.
     */
    var layoutType: Int = 0
        private set
    /**
     * The icon URL shown as the cover fallback image; set in bindIntent and cleared by resetState.
     */
    private var imageUrl: String? = null
    /**
     * Cache key of the current bind, cleared by resetState.
     */
    private var lastKey: String? = null
    /**
     * Read from key_15; it also decides whether the options view may go into optionsLayoutInTag.
     */
    private var iconHidden: Boolean = false

    /**
     * Throws unless the title, icon layout, call-to-action and ad mark views exist and at least
     * one options layout does. It runs first in every bindIntent, so a layout without them fails
     * even for a banner ad that would not use them.
     */
    private fun validateViews() {
        if (titleView == null) {
            throw RuntimeException("atv is null...")
        }

        if (iconLayout == null) {
            throw RuntimeException("aiiv is null...")
        }

        if (callToActionView == null) {
            throw RuntimeException("aav is null...")
        }

        if (adMarkView == null) {
            throw RuntimeException("amiv is null...")
        }

        if (optionsLayout == null && optionsLayoutInTag == null) {
            throw RuntimeException("accfl is null...")
        }
    }

    private fun clearPendingViews() {
        pendingViews.clear()
    }

    /**
     * On API 17 and later, sets locale text direction before assigning the text, so direction
     * follows the locale rather than the text content; a null view is ignored.
     */
    private fun setText(tv: TextView?, text: CharSequence?) {
        if (Build.VERSION.SDK_INT >= 17) {
            if (tv != null) {
                tv.textDirection = View.TEXT_DIRECTION_LOCALE
            }
        }
        tv?.text = text
    }

    /**
     * Returns the binder to an unbound state: the old adapter drops its media view and registered
     * views, every click view loses its listener, the banner view leaves the hierarchy, and the
     * holder layouts are emptied and shown. It makes adView visible, which is why destroy hides it
     * again afterwards.
     */
    private fun resetState() {
        adView.visibility = View.VISIBLE

        if (adData != null) {
            // Decorators release the media view before unregistering, because mediaView is set to
            // null a few lines below.
            if (adData is AdViewDecorator) {
                (adData as AdViewDecorator).clearView(mediaView)
            }
            adData!!.unregisterViews()
        }

        adData = null
        materialType = 0
        // 5 is also the default read for key_5, so an unbound binder looks like a bind with the
        // default layout.
        layoutType = 5
        listener = null
        clickViews.forEach {
            it.setOnClickListener(null)
        }
        clickViews.clear()
        trackedViews.clear()

        autoEllipsize = false
        autoCloseDelay = 0
        imageUrl = null
        mediaView = null
        iconView = null
        // The call-to-action never enters clickViews, so its listener is cleared here separately.
        callToActionView?.setOnClickListener(null)
        primaryClickView = null
        shouldFixWidth = false

        if (expressAdView != null) {
            // The banner view may sit in another parent, so it is removed from that parent as well
            // as from adView.
            val parent = expressAdView!!.parent

            if (parent != null && parent is ViewGroup) {
                parent.removeView(expressAdView)
            }

            adView.removeView(expressAdView)
            expressAdView = null
        }

        if (coverLayout != null) {
            coverLayout!!.removeAllViews()
            coverLayout!!.visibility = View.VISIBLE
        }
        iconLayout?.removeAllViews()
        optionsLayout?.removeAllViews()
        nativeLayout?.visibility = View.VISIBLE
        adMarkView?.visibility = View.VISIBLE
        coverView?.visibility = View.VISIBLE
        nativeViews.clear()
        adView.setOnClickListener(null)
        // Re-armed on every reset, so the close button keeps working whatever the earlier ad did.
        closeButton?.setOnClickListener(this)
        clearPendingViews()
        lastKey = null
    }

    /**
     * Looks up the ad stored under the intent's key_1, unwraps a Wrapper, and binds the ad. It
     * returns true when the ad is shown or already bound, and false when nothing is cached, the
     * type is unsupported, or a banner has no view. Example: with key_5 absent, layoutType is 5;
     * with key_5 = 3 and materialType 12, it stays 3 and shouldFixWidth is set, and with any other
     * material type it becomes 5.
     */
    fun bindIntent(intent: Intent): Boolean {
        validateViews()

        val key = intent.getStringExtra("key_1")
        // A Wrapper carries the real ad in value; the unwrapped object is the one that gets typed
        // and bound.
        var adData = AdCacheManager.getInstance().getAd(key)
        if (adData != null && adData is Wrapper) {
            adData = adData.value
        }

        if (adData == null) return false
        val data: Any = adData
        val adapter = if (adData is AdAdapter) adData else null

        // Rebinding the same adapter instance leaves its views and listeners untouched; when the
        // cached object is not an AdAdapter, adapter is null and this never matches.
        if (this.adData != null && adapter === this.adData) {
            return true
        }

        resetState()
        val context = adView.context ?: AppContext.context

        lastKey = key
        materialType = AdCacheManager.getAdType(adData)
        this.adData = adapter
        layoutType = intent.getIntExtra("key_5", 5)

        if (layoutType == 0) {
            layoutType = 5
        }

        if (materialType == 12) {
            shouldFixWidth = true
        } else if (layoutType == 3) {
            layoutType = 5
        }

        // These extras steer later steps: key_6 gives the cancel button percentage, key_9 turns
        // auto fitting of texts on (default true), key_12 sets the placeholder, and key_15 hides
        // the tag layout.
        autoCloseDelay = intent.getIntExtra("key_6", 0)
        autoEllipsize = intent.getBooleanExtra("key_9", true)
        placeholderRes = intent.getIntExtra("key_12", placeholderRes)
        iconHidden = intent.getBooleanExtra("key_15", false)

        if (iconHidden) {
            tagLayout?.visibility = View.GONE
        } else {
            tagLayout?.visibility = View.VISIBLE
        }

        val limitVideoHeight = intent.getBooleanExtra("key_7", false)
        val maxVideoWidth = DisplayUtils.getScreenWidth(context)
        // The default cap on media height is 65% of the screen width, e.g. 702 px on a 1080 px
        // wide screen; it applies only when key_7 asks for a height limit.
        val maxVideoHeight = intent.getIntExtra("key_8", (0.65 * maxVideoWidth).toInt())
        val container = adView

        // Decorated ads supply their own media, icon and options views, while the texts come from
        // the intent extras, with Download as the default call-to-action label.
        if (data is AdViewDecorator) {
            val extras = intent.extras ?: Bundle.EMPTY

            val iconUrl = extras.getString("bundle_key_1", "")
            val coverUrl = extras.getString("bundle_key_2", "")
            extras.getFloat("bundle_key_3", 0f)
            val callToAction = extras.getString("bundle_key_4", "Download")
            val bodyText = extras.getString("bundle_key_5", "")
            val title = extras.getString("bundle_key_6", "")

            if (coverLayout != null) {
                coverLayout!!.visibility = View.VISIBLE
                val cv = coverView

                // The cover placeholder is stretched to fill the cover layout and cleared of any
                // earlier bitmap before the new content is added.
                if (cv != null) {
                    val lp = cv.layoutParams
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    cv.setBackgroundResource(placeholderRes)

                    if (cv is ImageView) {
                        cv.setImageBitmap(null)
                    }
                }

                // Centred wrap-content params matching the cover layout's type; the media branch
                // overrides the height.
                val layoutParams: ViewGroup.LayoutParams = createLayoutParams(coverLayout!!)
                val media = data.getMediaView()
                mediaView = media
                if (media != null) {
                    cv?.visibility = View.GONE
                    // The cover layout's minimum height sets the media height. E.g. a minimum of
                    // 900 with key_7 set and a cap of 702 gives 702, a minimum of 500 gives 500,
                    // and 0 leaves wrap-content.
                    val orgHeight = coverLayout!!.minimumHeight

                    if (limitVideoHeight && orgHeight > maxVideoHeight) {
                        layoutParams.height = maxVideoHeight
                    } else if (orgHeight != 0) {
                        layoutParams.height = orgHeight
                    }
                    coverLayout!!.removeAllViews()
                    data.decorateView(media)
                    coverLayout!!.addView(media, layoutParams)
                }

                // Without a media view, the icon URL is shown as a fitted image in the cover
                // layout; with no URL, the whole cover layout is hidden.
                if (mediaView == null) {
                    if (TextUtils.isEmpty(iconUrl)) {
                        //no icon available, hide the cover view.
                        coverLayout!!.visibility = View.GONE
                    } else {
                        val iv = ImageView(context)
                        iconView = iv
                        this.imageUrl = iconUrl
                        iv.scaleType = ImageView.ScaleType.FIT_CENTER
                        iv.adjustViewBounds = true
                        iv.maxWidth = maxVideoWidth
                        if (limitVideoHeight) {
                            iv.maxHeight = maxVideoHeight
                        }
                        // An icon drawable that is already loaded is shown at once and reported as
                        // loaded. Otherwise the URL is fetched with up to three attempts, and
                        // coverView is hidden on success.
                        val d = data.getAdIcon()
                        if (d != null) {
                            iv.setImageDrawable(d)
                            listener?.onImageLoaded(iv, true)
                            cv?.visibility = View.GONE
                        } else {
                            // The size passed is Int.MIN_VALUE when height is not limited, and the
                            // screen width otherwise.
                            loadImageWithRetry(iconUrl, iv, iv.scaleType, true, 0,
                                if (!limitVideoHeight) Int.MIN_VALUE else maxVideoWidth)
                        }

                        coverLayout!!.removeAllViews()
                        coverLayout!!.addView(iv, layoutParams)
                    }
                }
            }

            // In debug mode, a NativeAdAdapter without a media view stops the bind with an
            // exception.
            if (debugMode) {
                if (mediaView == null && data is NativeAdAdapter) {
                    throw RuntimeException("fna not media view")
                }
            }

            if (iconLayout != null) {
                // -1 is MATCH_PARENT, so the icon view fills the icon layout.
                val layoutParams = createLayoutParams(iconLayout!!, -1, -1)
                val iconAdView = data.getIconView()
                // coverImageView is assigned only here, when the ad supplies no icon view; the
                // next block fills it with the cover image. An ad with its own icon view clears it.
                val iv = if (iconAdView == null) {
                    val ivIcon = ImageView(context)
                    coverImageView = ivIcon
                    ivIcon
                } else {
                    coverImageView = null
                    iconAdView.also {
                        data.decorateView(it)
                    }
                }
                iconLayout!!.removeAllViews()
                iconLayout!!.addView(iv, layoutParams)
            }

            // Only a freshly made icon image view receives the cover image; when the ad supplies
            // its own icon view, coverImageView is null and this block is skipped.
            if (coverImageView != null) {
                val civ = coverImageView!!
                civ.setBackgroundResource(placeholderRes)
                civ.setImageBitmap(null)
                val d = data.getCoverImage()
                if (d != null) {
                    // The placeholder background is dropped so it does not show behind a drawable
                    // that is ready.
                    civ.setBackground(null)
                    civ.setImageDrawable(d)
                    listener?.onImageLoaded(civ, true)
                } else {
                    // hideCover is false here, so loading this image never hides coverView.
                    loadImageWithRetry(coverUrl, civ, civ.scaleType, false, 0, Int.MIN_VALUE)
                }
            }

            // The options view goes into optionsLayout when the tag layout is hidden, and
            // otherwise into optionsLayoutInTag if present; it keeps its own layout params when it
            // has them.
            val optionsView = data.getOptionsView()
            if (optionsView != null) {
                val container = if (iconHidden) {
                    optionsLayout
                } else {
                    optionsLayoutInTag ?: optionsLayout
                }
                if (container != null) {
                    var layoutParams: ViewGroup.LayoutParams? = optionsView.layoutParams
                    if (layoutParams == null) {
                        layoutParams = createLayoutParams(container)
                    }
                    container.removeAllViews()
                    data.decorateView(optionsView)
                    container.addView(optionsView, layoutParams)
                }

                nativeViews.add(optionsView)
            }

            setText(titleView, title)
            setText(bodyView, bodyText)
            // A body hidden for an earlier ad's long texts shows again until this ad's are measured.
            if (ellipsized) {
                ellipsized = false
                bodyView?.visibility = View.VISIBLE
            }

            val ctaView = callToActionView
            // Only a TextView call-to-action gets the label; an empty label leaves the text set in
            // the layout.
            if (!TextUtils.isEmpty(callToAction) && ctaView != null && ctaView is TextView) {
                setText(ctaView, callToAction)
            }

            // Click views are rebuilt now that iconView, mediaView and coverImageView are known
            // for this ad.
            registerClickListeners()

            primaryClickView = ctaView

            // Unmarked ads hide the ad mark; every other type keeps the visible state that
            // resetState gave it.
            if (data is UnmarkedAd) {
                adMarkView?.visibility = View.GONE
            } else if (data is UnmarkedAdapter) {
                adMarkView?.visibility = View.GONE
            } else if (data is MarkedAd) {
                // ad mark stays visible
            } else if (data is TaggedAd) {
                // ad mark stays visible
            }

            // The adapter gets the container, the call-to-action and a new list holding the
            // current click views, so later changes to clickViews do not change what it received.
            if (data is AdAdapter) {
                val lis = ArrayList<View>()
                lis.addAll(clickViews)
                data.registerViews(container, ctaView, lis)
            }
        } else {
            // Executors are never bound here; any other type that is not a banner throws when
            // debugging is enabled and returns false otherwise.
            if (data is AdapterExecutor) {
                return false
            }
            if (data !is BannerAd) {
                if (DebugUtils.isDebugEnabled()) {
                    throw RuntimeException("Unknown class:" + data.javaClass.name)
                }
                return false
            }

            // Banner ads replace the native layout: it is hidden, and the banner view is added
            // straight to the container.
            nativeLayout?.visibility = View.GONE
            val oldExpressView = expressAdView
            if (oldExpressView != null) {
                container.removeView(oldExpressView)
            }
            // The defaults are MATCH_PARENT width and WRAP_CONTENT height; a NativeExpressAdView
            // uses its ad size in pixels instead.
            var width = -1
            var height = -2
            val bannerView = data.getAdView()
            expressAdView = bannerView
            if (bannerView == null) {
                return false
            }

            if (data is AdAdapter) {
                data.registerViews(container, bannerView, null)
            }
            primaryClickView = bannerView
            registerClickListeners()
            if (bannerView is NativeExpressAdView) {
                val adSize = bannerView.adSize
                width = adSize.getWidthInPixels(context)
                height = adSize.getHeightInPixels(context)
            }
            // A view can have only one parent, so the banner is detached before it is added to the
            // container.
            val parent = bannerView.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(bannerView)
            }
            if (container is RelativeLayout) {
                container.gravity = Gravity.CENTER
            }
            container.addView(bannerView, width, height)
        }

        if (clickViews.isNotEmpty()) {
            trackedViews.addAll(clickViews)
        }
        if (callToActionView != null) {
            trackedViews += callToActionView as View
        }
        // The primary view is added only when it differs from the call-to-action, so a decorated
        // ad does not list it twice.
        if (primaryClickView != null && primaryClickView !== callToActionView) {
            trackedViews += primaryClickView as View
        }

        container.visibility = View.VISIBLE
        // Null excludes no view, so the ad mark and options layout are raised above the children
        // just added.
        bringViewsToFront(null)
        return true
    }

    /**
     * Builds layout params of the container's own LayoutParams class, centred in it; any other
     * ViewGroup gets plain params without centring.
     */
    private fun createLayoutParams(container: ViewGroup, width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
                                   height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): ViewGroup.LayoutParams {
        val layoutParams: ViewGroup.LayoutParams

        if (container is LinearLayout) {
            val params = LinearLayout.LayoutParams(width, height)
            params.gravity = Gravity.CENTER
            layoutParams = params
        } else if (container is RelativeLayout) {
            val params = RelativeLayout.LayoutParams(width, height)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            layoutParams = params
        } else if (container is FrameLayout) {
            val params = FrameLayout.LayoutParams(width, height)
            params.gravity = Gravity.CENTER
            layoutParams = params
        } else {
            layoutParams = ViewGroup.LayoutParams(width, height)
        }

        return layoutParams
    }

    /**
     * Raises the ad mark and options layout to the top of adView's drawing order unless the given
     * view is one of them; bringChildToFront moves only direct children of adView.
     */
    fun bringViewsToFront(view: View?) {
        if (view !== adMarkView && view !== optionsLayout) {
            adMarkView?.let { adView.bringChildToFront(it) }
            optionsLayout?.let { adView.bringChildToFront(it) }
        }
    }

    /**
     * Splits the measured call-to-action width between the call-to-action and the cancel button on
     * the next pre-draw pass. The cancel button is hidden at once and shown again only if the
     * call-to-action has a nonzero measured width. The argument is clamped to 0..100, and 0 leaves
     * the cancel button hidden.
     */
    fun adjustMediaWidth(closeDelay: Int) {
        if (cancelButton == null) return
        cancelButton!!.visibility = View.GONE
        if (callToActionView == null) {
            return
        }

        val percent = Math.max(0, Math.min(100, closeDelay))

        if (percent == 0) return
        val observer = adView.viewTreeObserver
        if (observer != null) {
            // Runs once: the listener removes itself, through the call-to-action's observer if the
            // captured one is no longer alive, and returns false, which cancels that draw so the
            // next pass uses the new widths.
            observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    var closeButtonWidth = 0f
                    val btnCta = callToActionView
                    val tvClose = cancelButton
                    if (observer != null && observer.isAlive) {
                        observer.removeOnPreDrawListener(this)
                    } else if (btnCta != null) {
                        val observer = btnCta.viewTreeObserver

                        if (observer != null) {
                            observer.removeOnPreDrawListener(this)
                        }
                    }

                    if (btnCta != null) {
                        val maxBtnWidth = btnCta.measuredWidth

                        if (maxBtnWidth != 0) {
                            if (tvClose != null) {
                                tvClose.visibility = View.VISIBLE
                            }
                            var lpClose: ViewGroup.LayoutParams? = null
                            if (tvClose != null) {
                                lpClose = tvClose.layoutParams
                            }

                            val lp = btnCta.layoutParams
                            // availableWidth is the measured width less 5 dp; textWidth and
                            // closeButtonWidth are each the text width plus 10 dp, and a view that
                            // is not a TextView counts as 0.
                            val availableWidth = (maxBtnWidth - DisplayUtils.dpToPx(AppContext.context, 5f)).toFloat()
                            val padding = DisplayUtils.dpToPx(AppContext.context, 10f)
                            val textWidth: Float
                            if (btnCta is TextView) {
                                val measureText = btnCta.text?.toString() ?: ""
                                textWidth = btnCta.paint.measureText(measureText) + padding
                            } else {
                                textWidth = 0f
                            }

                            if (tvClose is TextView) {
                                val measureText = tvClose.text?.toString() ?: ""
                                closeButtonWidth = padding + tvClose.paint.measureText(measureText)
                            }

                            // the call-to-action keeps the rest of the width, the close button gets `percent` of it
                            lp.width = Math.max(textWidth,
                                Math.min(availableWidth - closeButtonWidth, (100f - percent) * availableWidth / 100f)).toInt()
                            // Example: with availableWidth 600, percent 30, textWidth 200 and
                            // closeButtonWidth 100, the call-to-action gets max(200, min(500,
                            // 420)) = 420 and the cancel button gets min(400, max(100, 180)) =
                            // 180.
                            if (lpClose != null) {
                                lpClose.width = Math.min(availableWidth - textWidth,
                                    Math.max(closeButtonWidth, percent * availableWidth / 100f)).toInt()
                            }
                            tvClose?.layoutParams = lpClose
                            // A click on the cancel button reaches onClick, which closes the ad.
                            tvClose?.setOnClickListener(this@NativeAdBinder)
                        }
                    }

                    return false
                }
            })
        }
    }

    /**
     * Register click listeners to all click views here.
     */
    protected fun registerClickListeners() {
        // Rebuilds clickViews from scratch. Layout types 1, 2 and 4 make the icon, media and cover
        // image clickable, and material type 23 adds the title and body. Type 2 adds the whole
        // container, while type 3 gives the container a listener that onClick treats as close.
        // Every view in the list gets this binder as its listener.
        val container = adView
        clickViews.clear()
        if (1 == layoutType || 4 == layoutType || 2 == layoutType) {
            if (iconView != null) {
                clickViews.add(iconView!!)
            }

            if (mediaView != null) {
                clickViews += mediaView!!
            }

            if (coverImageView != null) {
                clickViews += coverImageView!!
            }

            if (23 == materialType) {
                if (titleView != null) {
                    clickViews += titleView as View
                }

                if (bodyView != null) {
                    clickViews += bodyView as View
                }
            }
        }

        if (2 == layoutType) {
            clickViews += adView
        } else if (3 == layoutType) {
            // Kept out of clickViews, so a container click closes instead of performing the
            // primary click; resetState clears this listener on adView directly.
            container.setOnClickListener(this)
        }

        for (view in clickViews) {
            view.setOnClickListener(this)
        }
    }

    /**
     * On the next pre-draw pass, checks the title and then the body against character limits set
     * by the material type: 36 and 96 for type 23, and 26 and 78 otherwise. A title that does not
     * fit hides the body and is cut and shrunk; a body that does not fit is hidden.
     */
    fun ellipsizeTexts() {
        if (titleView != null && titleView!!.visibility == View.VISIBLE) {
            val observer = adView.viewTreeObserver
            if (observer != null) {
                observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        val tv = titleView
                        // Each listener runs once, detaching itself, and returns false so the
                        // frame is drawn again with the changed text.
                        if (observer != null && observer.isAlive) {
                            observer.removeOnPreDrawListener(this)
                        } else if (tv != null) {
                            val observer = tv.viewTreeObserver

                            if (observer != null) {
                                observer.removeOnPreDrawListener(this)
                            }
                        }

                        if (tv != null) {
                            val lines = if (materialType == 23) 36 else 26
                            if (!fitsWithinLines(tv, lines)) {
                                ellipsized = true
                                if (bodyView != null) {
                                    bodyView!!.visibility = View.GONE
                                }
                                val maxWidth = tv.measuredWidth
                                val maxLines = tv.maxLines
                                val textPaint = tv.paint
                                var originalText = tv.text.toString()
                                var textWidth = textPaint.measureText(originalText).toInt()
                                // The title is shortened only when its full text needs more lines
                                // than maxLines allows: e.g. a width of 300 px, maxLines 2 and
                                // text 750 px wide give 2.5 > 2.
                                if (maxWidth != 0 && 1.0 * textWidth / maxWidth > maxLines) {
                                    //text is too long, strip it, and add ellipsis.
                                    if (originalText.length > lines - 3) {
                                        originalText = originalText.substring(0, (lines - 3)) + "..."
                                        tv.text = originalText
                                    }
                                    // Shrinks the paint size in 2 dp steps until the text fits in
                                    // maxLines. Below 10 dp it stops shrinking and allows as many
                                    // lines as the last measured width needs, e.g. 750 px over 300
                                    // px gives 3 lines.
                                    var size = textPaint.textSize
                                    val step = DisplayUtils.dpToPx(2f)
                                    val minSize = DisplayUtils.dpToPx(10f)
                                    do {
                                        size -= step
                                        if (size < minSize) {
                                            tv.setSingleLine(false)
                                            tv.maxLines = textWidth / maxWidth + 1
                                            break
                                        }
                                        textPaint.textSize = size
                                        textWidth = textPaint.measureText(originalText).toInt()
                                    } while (1.0 * textWidth / maxWidth > maxLines)
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                                    tv.text = originalText
                                }
                            }
                        }
                        return false
                    }
                })
            }
        }

        // The body check is queued only if no overflow is flagged yet; the listener checks
        // ellipsized again because the title listener, added first, may flag it in the same pass.
        if (!ellipsized && bodyView != null && bodyView!!.visibility == View.VISIBLE) {
            val observer = adView.viewTreeObserver
            if (observer != null) {
                observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        val tv = bodyView
                        if (observer != null && observer.isAlive) {
                            observer.removeOnPreDrawListener(this)
                        } else if (tv != null) {
                            val observer = tv.viewTreeObserver

                            if (observer != null) {
                                observer.removeOnPreDrawListener(this)
                            }
                        }

                        if (tv != null && tv.visibility != View.GONE && !ellipsized) {
                            val lines = if (materialType == 23) 96 else 78
                            if (!fitsWithinLines(tv, lines)) {
                                ellipsized = true
                                //body too long
                                tv.visibility = View.GONE
                            }
                        }

                        return false
                    }
                })
            }
        }
    }

    /**
     * Measures only the first lines characters of the text and compares their width with
     * measuredWidth times maxLines. E.g. 900 px of text in a 300 px view with maxLines 3 gives
     * 3.0, which fits. An unmeasured view with width 0 counts as not fitting.
     */
    private fun fitsWithinLines(tv: TextView, lines: Int): Boolean {
        var fits = false
        val maxLines = tv.maxLines
        val maxWidth = tv.measuredWidth
        if (maxWidth != 0) {
            val textPaint = tv.paint
            var originalText = tv.text.toString()
            if (originalText.length > lines) {
                originalText = originalText.substring(0, lines)
            }

            val textWidth = textPaint.measureText(originalText).toInt()
            fits = 1.0 * textWidth / maxWidth <= maxLines
        }
        return fits
    }

    /**
     * Falls back to the call-to-action when no primary view is set; the pending text and width
     * fixes are applied after the click either way.
     */
    fun performPrimaryClick() {
        if (primaryClickView != null) {
            primaryClickView!!.performClick()
        } else if (callToActionView != null) {
            callToActionView!!.performClick()
        }
        // The queued work needs a bound ad; it adds pre-draw listeners that act on the next frame.
        if (adData != null) {
            applyPendingState()
        }
    }

    /**
     * Routes clicks: a container click in layout 3, the cancel button and the close button close
     * the ad, while registered click views perform the primary click. Closing finishes the hosting
     * Activity when the container's context is one and then destroys the binder; exceptions are
     * printed and swallowed.
     */
    override fun onClick(v: View) {
        try {
            var needToClose = false

            if ((v === adView) && layoutType == 3) {
                needToClose = true
            } else if (cancelButton === v) {
                needToClose = true
            } else if (clickViews.contains(v)) {
                performPrimaryClick()
            } else if (v === closeButton) {
                // Only the close button detaches the container before closing.
                val container = adView.parent
                if (container is ViewGroup) {
                    container.removeView(adView)
                }

                needToClose = true
            }

            if (needToClose) {
                val context = adView.context
                if (context is Activity) {
                    context.finish()
                }
                destroy()
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * Queues the title and body fitting when auto fitting is on and, for material type 12, the
     * width split; both act on the next pre-draw pass.
     */
    fun applyPendingState() {
        if (autoEllipsize) {
            ellipsizeTexts()
        }

        if (shouldFixWidth) {
            adjustMediaWidth(autoCloseDelay)
        }
    }

    /**
     * Removes the container from its parent and leaves the binding and its listeners in place.
     */
    fun detachFromParent() {
        val parent = adView.parent

        if (parent != null && parent is ViewGroup) {
            parent.removeView(adView)
        }
    }

    /**
     * Cancels image requests on the icon and cover image views before resetState forgets them,
     * then hides the container; image loader errors are ignored so the reset still runs.
     */
    fun destroy() {
        val context: Context? = adView.context

        try {
            val icon = iconView
            if (icon != null && context != null) {
                ImageLoader.clear(context, icon)
            }

            val cover = coverImageView
            if (cover != null && context != null) {
                ImageLoader.clear(context, cover)
            }
        } catch (ignore: Exception) {

        }
        resetState()
        adView.visibility = View.GONE
    }

    /**
     * Receives each image outcome: true when a drawable was set or loaded, and false after the
     * third failed load attempt.
     */
    interface ImageLoadCallback {
        fun onImageLoaded(imageView: ImageView, success: Boolean)
    }

    /**
     * Loads url into imageView and stops silently for an empty URL, a restricted context or a
     * destroyed Activity. On failure it retries with retryCount + 1, so attempts 0, 1 and 2 run
     * and the call with retryCount 3 reports failure. Success restores the scale type, drops the
     * placeholder background and hides coverView when hideCover is set.
     */
    private fun loadImageWithRetry(url: String?, imageView: ImageView, scaleType: ImageView.ScaleType, hideCover: Boolean, retryCount: Int, width: Int) {
        val ctx = adView.context

        if (TextUtils.isEmpty(url) || ctx == null) return
        else if (ctx.isRestricted) return
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && (ctx is Activity) && ctx.isDestroyed) return
        else {
            if (retryCount >= 3) {
                listener?.onImageLoaded(imageView, false)
            } else {
                ImageLoader.request()
                        .with(ctx)
                        .load(url)
                        .size(width)
                        .placeholder(placeholderRes)
                        .build()
                        .listener(object : ImageLoader.Listener<Any>() {
                            override fun onLoadFailed(e: Exception?, drawable: Drawable?): Boolean {
                                // The retry runs later through TaskRunner; if clearing the view
                                // throws, no further attempt is made and the listener is not told.
                                TaskRunner.post(Runnable {
                                    try {
                                        ImageLoader.clear(ctx, imageView)
                                    } catch (ignore: Exception) {
                                        return@Runnable
                                    }

                                    loadImageWithRetry(url, imageView, scaleType, hideCover, retryCount + 1, width)
                                })
                                return false
                            }

                            override fun onResourceReady(resource: Any): Boolean {
                                imageView.scaleType = scaleType
                                imageView.setBackground(null)

                                if (hideCover) {
                                    coverView?.visibility = View.GONE
                                }

                                listener?.onImageLoaded(imageView, true)
                                return false
                            }
                        })
                        .into(imageView)
            }
        }
    }

    companion object Factory {
        /**
         * Maps each role key to its resource id in the standard layout and builds the binder from
         * that map.
         */
        fun create(adView: ViewGroup): NativeAdBinder {
            val views = mutableMapOf<String, Int>()
            views["amt_1"] = R.id.native_layout
            views["amt_2"] = R.id.title
            views["amt_3"] = R.id.body
            views["amt_4"] = R.id.icon_layout
            views["amt_5"] = R.id.call_to_action
            views["amt_6"] = R.id.cover_layout
            views["amt_7"] = R.id.ad_mark
            views["amt_8"] = R.id.options_layout
            views["amt_9"] = R.id.options_layout_in_tag
            views["amt_10"] = R.id.loading
            views["amt_11"] = R.id.call_to_action_cancel
            views["amt_12"] = R.id.rating_bar
            views["amt_13"] = R.id.ad_close
            views["amt_14"] = R.id.tag_layout
            return createWithIdMap(adView, views)
        }

        /**
         * Returns null for a missing key or an id of -1, so a custom map can leave out roles;
         * otherwise it finds the view under container and casts it without a check.
         */
        private fun <T : View?> findViewByKey(container: ViewGroup, materialType2IdRes: Map<String, Int>, key: String): T? {
            val value = materialType2IdRes[key]
            return if (value == null || value == -1) null else container.findViewById<View>(value) as T?
        }

        /**
         * Assigns each role's view; where an as? cast is used, a found view of the wrong type
         * leaves that field null, which validateViews rejects for the required title and options
         * roles.
         */
        fun createWithIdMap(adView: ViewGroup,
                            materialType2IdRes: Map<String, Int>): NativeAdBinder {
            val binder = NativeAdBinder(adView)
            binder.nativeLayout = findViewByKey<View>(adView, materialType2IdRes, "amt_1") as? ViewGroup
            binder.titleView = findViewByKey<View>(adView, materialType2IdRes, "amt_2") as? TextView
            binder.bodyView = findViewByKey<View>(adView, materialType2IdRes, "amt_3") as? TextView
            binder.iconLayout = findViewByKey<ViewGroup>(adView, materialType2IdRes, "amt_4")
            binder.callToActionView = findViewByKey<View>(adView, materialType2IdRes, "amt_5")
            binder.coverLayout = findViewByKey<View>(adView, materialType2IdRes, "amt_6") as? ViewGroup
            binder.adMarkView = findViewByKey<View>(adView, materialType2IdRes, "amt_7")
            binder.optionsLayout = findViewByKey<View>(adView, materialType2IdRes, "amt_8") as? ViewGroup
            binder.optionsLayoutInTag = findViewByKey<View>(adView, materialType2IdRes, "amt_9") as? ViewGroup
            binder.coverView = findViewByKey<View>(adView, materialType2IdRes, "amt_10")
            binder.cancelButton = findViewByKey<View>(adView, materialType2IdRes, "amt_11")
            binder.ratingBar = findViewByKey<View>(adView, materialType2IdRes, "amt_12") as? RatingBar
            binder.closeButton = findViewByKey<View>(adView, materialType2IdRes, "amt_13")
            binder.tagLayout = findViewByKey<View>(adView, materialType2IdRes, "amt_14") as? ViewGroup

            return binder
        }
    }

    /**
     * debugMode is fixed at construction, so later changes to either switch do not affect this
     * binder.
     */
    init {
        this.debugMode = DebugUtils.isDebugEnabled() || AdSdkSettings.isEnabled()
    }
}
