/*
 * A ViewPager whose swipe paging can be switched off at runtime through setCanScroll. While it is
 * off, the pager neither intercepts nor handles touches, so events reach its children and the page
 * stays where it is.
 */
package com.pribelio.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

  /**
   * Starts as true, so the pager acts like a plain ViewPager until setCanScroll(false) is called.
   */
  private boolean canScroll = true;
  public GalleryViewPager(Context context) {
    super(context);
  }

  public GalleryViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCanScroll(boolean canScroll){
    this.canScroll = canScroll;
  }

  // Exceptions from the pager's touch handling are swallowed and treated as "not handled".
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean handle;
    try{
      if(canScroll){
        handle = super.onTouchEvent(ev);
      }else {
        handle = false;
      }
    }catch (Exception e){
      handle = false;
    }
    return handle;
  }

  /**
   * Returning false leaves the gesture to child views. As in onTouchEvent, a thrown exception also
   * counts as not intercepting.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    boolean handle;
    try {
      if(canScroll){
        handle = super.onInterceptTouchEvent(event);
      }else {
        handle = false;
      }
    }catch (Exception e){
      handle = false;
    }
    return handle;
  }
}
