/*
 * Draws a horizontal line with a round cursor that marks the current page, and lets the user tap
 * or drag along it to pick a page. onSizeChanged turns the view width and page count into an even
 * step between cursor positions, so setPageCount has to be called before the view is sized. A
 * GestureDetector handles down and scroll, while the lift is handled directly. Each move snaps the
 * cursor to a step and reports the page index to the listener.
 */
package com.pribelio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.android.absbase.AppContext;
import com.android.absbase.utils.DisplayUtils;
import com.pribelio.R;

public class LineIndicator extends View {

  private Paint paint;
  private float viewWidth;
  private float viewHeight;
  private float trackWidth;
  /**
   * Three dp converted to pixels once, through the application context.
   */
  private float cursorRadius = DisplayUtils.dpToPx(AppContext.getContext(), 3.0F);
  /**
   * Left edge of the cursor within the track, from 0 to trackWidth; onDraw adds the radius to get
   * the circle's centre.
   */
  private float cursorX;
  private int currentPage;
  private int cursorColor;
  private int lineColor;
  private int pageCount;
  private float pageSpacing;
  private boolean dragging;
  private GestureDetector gestureDetector;
  private GestureListener gestureListener;
  private OnPageChangeListener pageChangeListener;
  private String pkgName;

  public interface OnPageChangeListener {
    void onPageSelected(int index);
  }

  public LineIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    cursorColor = AppContext.getContext().getResources().getColor(R.color.indicator_cursor_color);
    lineColor   = AppContext.getContext().getResources().getColor(R.color.indicator_line_color);
    dragging    = false;
    initialize(context);
  }

  public LineIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
    // Leaves one radius free at each end so the circle stays inside the view. For example, a width
    // of 206 with radius 3 gives a track of 200, and 5 pages give a step of 50.
    trackWidth = viewWidth - cursorRadius * 2;
    pageSpacing = trackWidth / (pageCount - 1);
    cursorX = currentPage * pageSpacing;
  }

  private void initialize(Context context) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    gestureListener = new GestureListener();
    gestureDetector = new GestureDetector(context, gestureListener);
    currentPage = 0;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint.setColor(lineColor);
    canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, paint);

    paint.setColor(cursorColor);
    canvas.drawCircle(cursorX + cursorRadius, viewHeight / 2, cursorRadius, paint);
  }

  // Snaps the cursor to the page step at or before x and notifies the listener.
  private void moveCursorTo(float x) {
    // Rounds down to a step, so x = 130 with step 50 gives 100 and page 2. A negative x ends up at
    // 0 and any x past the track clamps to the last page.
    cursorX = x - x % pageSpacing;
    if (cursorX < 0) {
      cursorX = 0;
    }
    if (cursorX > trackWidth) {
      cursorX = trackWidth;
    }
    currentPage = (int)(cursorX / pageSpacing);
    invalidate();
    if (pageChangeListener != null) {
      pageChangeListener.onPageSelected(currentPage);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = true;
    // Handling the lift here means a plain tap with no scroll still selects a page.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      moveCursorTo(event.getX());
      dragging = false;
    } else {
      result = gestureDetector.onTouchEvent(event);
    }
    return result;
  }

  public void setOnPageChangeListener(OnPageChangeListener listener) {
    this.pageChangeListener = listener;
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      dragging = true;
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Fires on every scroll step, so the listener can be told the same page many times during
      // one drag.
      moveCursorTo(e2.getX());
      return true;
    }
  }

  public String getPkgName() {
    return pkgName;
  }

  public void setPkgName(String pkgName) {
    this.pkgName = pkgName;
  }

  /**
   * Only stores the index; cursorX is derived from it in the next onSizeChanged.
   */
  public void setCurrentPage(int page){
    this.currentPage = page;
  }
}
