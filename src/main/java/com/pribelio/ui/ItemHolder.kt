/*
 * Wraps one item view and caches its child views, looked up by fixed resource ids, so callers can
 * set image, text, background, visibility and click handling through a single object. The
 * companion factories either inflate a layout or find an existing view, then pass the root to
 * create. create stores the holder in the root's tag, looks up each child once, and then applies
 * the optional text, icon and listener. Every setter does nothing when its target is null, which
 * covers a null root and layouts that lack a given child id.
 */
package com.pribelio.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pribelio.R
import com.pribelio.ui.widget.CircleFillProgressView
import com.pribelio.ui.widget.FontView

class ItemHolder {
  /**
   * Returns View.NO_ID when no root is attached; for holders built by createFromLayout it is the
   * generated id.
   */
  fun getRootViewId(): Int {
    return if (rootView != null) rootView!!.id else View.NO_ID
  }

  /**
   * Only create assigns the root and the child views below; a child stays null when the layout has
   * no view with that id.
   */
  var rootView: ViewGroup? = null
    private set
  var imageView: ImageView? = null
    private set
  var textView: TextView? = null
    private set
  /**
   * Unlike the other child views, newFlagView and fontView have public setters, so callers may
   * replace them after create.
   */
  var newFlagView: ImageView? = null
  var maskView: View? = null
    private set
  var crownView: ImageView? = null
    private set
  var downloadView: ImageView? = null
    private set
  var progressBar: CircleFillProgressView? = null
    private set
  var progressContainer: ViewGroup? = null
    private set
  var progressText: TextView? = null
    private set
  var fontView: FontView? = null
  /**
   * This is separate from the root view's tag, which create sets to the holder itself.
   */
  var tag: Any? = null
  var checked: Boolean = false

  /**
   * Searches the root's descendants and returns null for View.NO_ID, a missing root or no match;
   * the caller picks T at the call site.
   */
  fun <T : View?> findViewById(id: Int): T? {
    var rootView: View? = null
    if (id != View.NO_ID && this.rootView != null) {
      rootView = this.rootView!!.findViewById(id)
    }
    return rootView as T?
  }

  fun setOnClickListener(onClickListener: View.OnClickListener?) {
    if (rootView != null) {
      rootView!!.setOnClickListener(onClickListener)
    }
  }

  fun setVisibility(visibility: Int) {
    if (rootView != null) {
      rootView!!.visibility = visibility
    }
  }

  fun setImageResource(resource: Int) {
    if (imageView != null) {
      imageView!!.setImageResource(resource)
    }
  }

  fun setScaleType(scaleType: ImageView.ScaleType) {
    if (imageView != null) {
      imageView!!.scaleType = scaleType
    }
  }


  /**
   * A null id clears the image's background instead of setting one, so passing null removes an
   * earlier background.
   */
  fun setImageBackgroundResource(resourceId: Int?) {
    if (resourceId != null) {
      if (imageView != null) {
        imageView!!.setBackgroundResource(resourceId)
      }
    } else {
      if (imageView != null) {
        imageView!!.background = null
      }
    }
  }

  fun setImageBackgroundColor(color: Int) {
    if (imageView != null) {
      imageView!!.setBackgroundColor(color)
    }
  }

  fun setImageBitmap(bitmap: Bitmap) {
    if (imageView != null) {
      imageView!!.setImageBitmap(bitmap)
    }
  }

  fun setImageDrawable(drawable: Drawable) {
    if (imageView != null) {
      imageView!!.setImageDrawable(drawable)
    }
  }

  /**
   * This overload takes a string resource id, and the next one takes literal text.
   */
  fun setText(id: Int) {
    if (textView != null) {
      textView!!.setText(id)
    }
  }

  fun setText(text: String) {
    if (textView != null) {
      textView!!.setText(text)
    }
  }

  fun setTextColor(color: Int) {
    if (textView != null) {
      textView!!.setTextColor(color)
    }
  }

  /**
   * The TextView textSize setter reads the value as scaled pixels (sp).
   */
  fun setTextSize(size: Float) {
    if (textView != null) {
      textView!!.textSize = size
    }
  }

  fun setBackgroundColor(color: Int) {
    if (rootView != null) {
      rootView!!.setBackgroundColor(color)
    }
  }

  /**
   * Same rule as setImageBackgroundResource, applied to the root view.
   */
  fun setBackgroundResource(resourceId: Int?) {
    if (resourceId != null) {
      if (rootView != null) {
        rootView!!.setBackgroundResource(resourceId)
      }
    } else {
      if (rootView != null) {
        rootView!!.background = null
      }
    }
  }

  /**
   * false maps to GONE rather than INVISIBLE, so a hidden item takes no layout space.
   */
  fun setVisible(visible: Boolean) {
    if (visible) {
      if (rootView != null) {
        rootView!!.visibility = View.VISIBLE
      }
    } else {
      if (rootView != null) {
        rootView!!.visibility = View.GONE
      }
    }
  }

  companion object {
    /**
     * Fields are filled before text, icon and listener are applied, because those setters read the
     * child fields; a null root leaves every field null and the holder inert.
     */
    fun create(
      activity: Activity, rootView: ViewGroup?, textId: Int? = null,
      iconId: Int? = null, listener: View.OnClickListener? = null
    ): ItemHolder {
      val holder = ItemHolder()
      holder.rootView = rootView
      // Code that only has the view can get the holder back through view.tag.
      holder.rootView?.tag = holder
      holder.imageView = holder.rootView?.findViewById(R.id.image_view)
      holder.textView = holder.rootView?.findViewById(R.id.text_view)
      holder.newFlagView = holder.rootView?.findViewById(R.id.newflag_view)
      holder.crownView = holder.rootView?.findViewById(R.id.iv_crown)
      holder.downloadView = holder.rootView?.findViewById(R.id.download_view)
      holder.progressBar = holder.rootView?.findViewById(R.id.circle_progress_bar)
      holder.progressContainer = holder.rootView?.findViewById(R.id.circle_progress_bar_container)
      holder.progressText = holder.rootView?.findViewById(R.id.tv_progress)
      holder.maskView = holder.rootView?.findViewById(R.id.mask)
      holder.fontView = holder.rootView?.findViewById(R.id.font_view)
      if (textId != null) {
        holder.setText(textId)
      }
      if (iconId != null) {
        holder.setImageResource(iconId)
      }

      if (listener != null) {
        holder.setOnClickListener(listener)
      }
      return holder
    }

    fun createFromLayout(
      activity: Activity,
      layout: Int,
      textId: Int? = null,
      iconId: Int? = null,
      listener: View.OnClickListener? = null
    ): ItemHolder {
      // The layout is inflated with no parent, so the view is not attached; the caller must add
      // rootView to a container.
      val view = activity.layoutInflater.inflate(layout, null)
      // If the layout's root is not a ViewGroup, vg is null and the holder does nothing.
      val vg = view as? ViewGroup
      // The generated id makes each inflated item's getRootViewId distinct.
      vg?.id = View.generateViewId()
      return create(activity, vg, textId, iconId, listener)
    }

    fun createFromId(
      activity: Activity,
      id: Int,
      textId: Int?,
      iconId: Int?,
      listener: View.OnClickListener?
    ): ItemHolder {
      // Looks in the activity's current content; a missing view or one that is not a ViewGroup
      // gives an inert holder.
      val vg = activity.findViewById<View>(id) as? ViewGroup
      return create(activity, vg, textId, iconId, listener)
    }
  }
}
