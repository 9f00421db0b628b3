/*
 * Plays a frame sequence as an image. The constructor turns per-frame durations into cumulative
 * end times, and getBitmap(time) picks the frame whose interval holds the time measured from
 * startTime. The draw methods scale that frame to cover the view, centered and clipped.
 * setCurrentTimeOffset caches a frame for the draw without a time. destroy recycles all bitmaps
 * and empties both lists, after which getBitmap(time) returns null.
 */
package com.pribelio.function.f;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pribelio.plugins.theme.IDynamicImageBean;

import java.util.ArrayList;
import java.util.List;

public class DynamicImage implements IDynamicImageBean {

	protected Resources resources = null;
	protected long startTime = 0;
	protected List<Bitmap> bitmaps = new ArrayList<>();
	protected List<Long> timestamps = new ArrayList<>();
	protected long timeOffset = 0;
	protected Bitmap currentBitmap = null;
	protected long totalDuration = 0;

	protected Rect srcRect = new Rect();
	protected Rect dstRect = new Rect();

	public DynamicImage(List<Bitmap> bitmaps, List<Long> timestamps, long totalDuration) {
		// Frames and durations are matched by index, so their counts must agree.
		if (bitmaps.size() != timestamps.size()) {
			throw new RuntimeException("Check bitmap and timestamp count");
		}

		this.bitmaps.addAll(bitmaps);
		long timeValue = 0;
		this.totalDuration = totalDuration;
		// Example: durations 100, 200 and 300 become end times 100, 300 and 600, and a
		// totalDuration of 0 then becomes 600.
		for (int i = 0; i < timestamps.size(); i++) {
			timeValue += timestamps.get(i); // running sum of frame durations
			this.timestamps.add(timeValue);
		}
		if (this.totalDuration == 0)
			this.totalDuration = timeValue;
	}

	@Override
	public void setResources(Resources resources) {
		this.resources = resources;
	}

	@Override
	public void setStartTime(long time) {
		startTime = time;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public Bitmap getBitmap() {
		return currentBitmap;
	}

	@Override
	public Bitmap getBitmap(long time) {
		time -= startTime;
		int size = timestamps.size();
		if (size <= 0)
			return null;
		int index = -1;
		// A time past the last end time but within totalDuration keeps the last frame; for
		// example, totalDuration 800 and time 700 give the third frame.
		if (time > timestamps.get(size - 1) && time <= totalDuration)
			index = size - 1; // directly go to the last bitmap
		else {
			long last = 0;
			for (int i = 0; i < size; i++) {
				long to = timestamps.get(i);
				// Bounds are inclusive, so time 100 matches the first frame, not the second; a
				// time before startTime or beyond totalDuration matches none and gives null.
				if (time >= last && time <= to) {
					index = i;
					break;
				}
				last = to;
			}
		}

		return index == -1 ? null : bitmaps.get(index);
	}

	@Override
	public void setCurrentTimeOffset(long time) {
		timeOffset = time;
		// Caches the frame so draw without a time can reuse it.
		currentBitmap = getBitmap(timeOffset);
	}

	@Override
	public long getCurrentTimeOffset() {
		return timeOffset;
	}

	@Override
	public boolean inTimeLine(long time) {
		return time >= startTime && time <= (startTime + totalDuration);
	}

	@Override
	public long getTotalDuration() {
		return totalDuration;
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public void destroy() {
		currentBitmap = null;
		for (int i = 0; i < bitmaps.size(); i++)
			recycleBitmap(bitmaps.get(i));
		bitmaps.clear();
		timestamps.clear();
	}

	private void drawScaled(Bitmap bitmap, Canvas canvas, Paint paint, int vw, int vh, Object view) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float rw = vw;
		// Scales to cover the view. Example: a 200x100 bitmap in a 400x300 view first gets
		// 400x200, which is too short, so it becomes 600x300; dx is then -100, and the clip keeps
		// the middle 400 pixels.
		float rh = h * rw / w; // limit in width
		if (rh < vh) {
			rh = vh;
			rw = w * rh / h; // limit in height
		}
		srcRect.set(0, 0, w, h);
		dstRect.set(0, 0, vw, vh);
		canvas.clipRect(dstRect);
		dstRect.set(0, 0, (int) rw, (int) rh);
		float dx = (vw - rw) / 2; // center in parent layout
		float dy = (vh - rh) / 2;
		canvas.translate(dx, dy);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		// Undoes the translation so later drawing on the canvas is not shifted.
		canvas.translate(-dx, -dy);
	}

	@Override
	public void draw(Canvas canvas, Paint paint, int vw, int vh, Object view) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) return;
		drawScaled(bitmap, canvas, paint, vw, vh, view);
	}

	@Override
	public void draw(long time, Canvas canvas, Paint paint, int vw, int vh, Object view) {
		Bitmap bitmap = getBitmap(time);
		if (bitmap == null) return;
		drawScaled(bitmap, canvas, paint, vw, vh, view);
	}
}
