/*
 * Draws a set of text entries, each configured with a position, colors, size, delay and duration.
 * setTextConfig builds per-entry typeface, paint and absolute start-time arrays that stay
 * index-aligned with configs. setStartTime recomputes those start times. draw paints only entries
 * whose time window holds the given time. Each drawn entry is revealed by a clip that widens
 * outward from its center as time passes.
 */
package com.pribelio.function.f;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pribelio.plugins.ResourceUtils;
import com.pribelio.plugins.theme.IDynamicTextBean;
import com.pribelio.plugins.theme.ThemeConfig.ThemeTextConfig;

public class DynamicText implements IDynamicTextBean {

	protected Resources resources = null;
	protected ThemeTextConfig[] configs;
	protected String[] texts; // same size with configs
	protected long timeOffset = -1;
	protected long startTime = 0;
	protected long[] startTimes = null;
	protected Paint[] paints = null;
	protected Typeface[] typefaces = null;

	public DynamicText(Resources resources, ThemeTextConfig[] configs) {
		// Resources must be set first, because setTextConfig loads fonts through
		// resources.getAssets().
		setResources(resources);
		setTextConfig(configs);
	}

	@Override
	public void setTextConfig(ThemeTextConfig[] configs) {
		this.configs = configs;
		texts = new String[configs.length];
		typefaces = new Typeface[configs.length];
		paints = new Paint[configs.length];
		startTimes = new long[configs.length];
		for (int i = 0; i < configs.length; i++) {
			texts[i] = configs[i].text;
			String fontPath = configs[i].fontPath;
			if (TextUtils.isEmpty(fontPath))
				typefaces[i] = null;
			else { // font path
				ResourceUtils.ParsedUri pu = ResourceUtils.parseUri(fontPath);
				Typeface typeface = Typeface.createFromAsset(resources.getAssets(), pu.getPath());
				typefaces[i] = typeface;
			}

			paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (typefaces[i] != null)
				paints[i].setTypeface(typefaces[i]);
			// Uses the current startTime, so a later setStartTime must rebuild these values, as it
			// does.
			startTimes[i] = startTime + configs[i].delay;
		}
	}

	@Override
	public String[] getTexts() {
		return texts;
	}

	@Override
	public void setTexts(String[] texts) {
		if(texts == null)
			return;
		// Copies only the overlapping count; extra inputs are ignored, and entries without an
		// input keep their old text.
		for (int i = 0; i < this.texts.length && i < texts.length; i++) {
			this.texts[i] = texts[i];
		}
	}

	@Override
	public void setResources(Resources resources) {
		this.resources = resources;
	}

	@Override
	public void setStartTime(long time) {
		startTime = time;
		for (int i = 0; i < configs.length; i++)
			startTimes[i] = startTime + configs[i].delay;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setCurrentTimeOffset(long time) {
		timeOffset = time;
	}

	protected boolean isActive(ThemeTextConfig config, long time) {
		// Window is inclusive; with startTime 2000, delay 500 and duration 1000, the entry is
		// active from 2500 through 3500.
		long start = startTime + config.delay;
		return time >= start && time <= (start + config.duration);
	}

	@Override
	public long getCurrentTimeOffset() {
		return timeOffset;
	}

	@Override
	public boolean inTimeLine(long time) {
		if (configs != null) {
			for (ThemeTextConfig config : configs) {
				if (isActive(config, time))
					return true;
			}
		}
		return false;
	}

	@Override
	public long getTotalDuration() {
		long leftTime = 0;
		long rightTime = 0;
		if (configs != null) {
			for (ThemeTextConfig config : configs) {
				long delayTime = config.delay;
				long startTime = this.startTime + delayTime;
				// Both bounds start at 0, so the span runs from 0, or from the earliest negative
				// start, to the latest end. For example, startTime 2000, delays 0 and 500 and
				// durations of 1000 give 3500.
				leftTime = Math.min(leftTime, startTime);
				rightTime = Math.max(rightTime, startTime + config.duration);
			}
		}

		return rightTime - leftTime;
	}

	@Override
	public void destroy() {
	}

	protected void drawText(int textIndex, long time, Canvas canvas, Paint paint, int vw, int vh, Object view) {
		ThemeTextConfig config = configs[textIndex];
		Paint textPaint = paints[textIndex];
		String text = texts[textIndex];
		if (TextUtils.isEmpty(text))
			return;
		// Position values are fractions of the view size and default to the center.
		float x = 0.5f;
		float y = 0.5f;
		float[] pos = config.pos;
		if (pos != null && pos.length > 0) {
			x = pos[0];
			if (pos.length > 1)
				y = pos[1];
		}
		// The first color is the text color and the second the background; they default to black
		// text on a transparent background.
		int textColor = Color.BLACK;
		int backColor = Color.TRANSPARENT;
		int[] colors = config.colors;
		if (colors != null && colors.length > 0) {
			textColor = colors[0];
			if (colors.length > 1)
				backColor = colors[1];
		}
		float px = ResourceUtils.toPixels(resources, config.textSize);
		// sizes are given for a 1080 wide view
		textPaint.setTextSize(px / 1080.0f * vw);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Line height comes from the font metrics plus 10 pixels of padding, unless a positive
		// textHeight overrides it with the same width scaling.
		float fontHeight = fm.bottom - (fm.top + fm.leading) + 10;
		if (config.textHeight > 0)
			fontHeight = ResourceUtils.toPixels(resources, config.textHeight) / 1080.0f * vw;

		float length = textPaint.measureText(text);
		// Average character width, used as side padding for the background box; text is non-empty
		// here, so the division is safe.
		float perWidth = length / text.length();
		x = x * vw;
		y = y * vh;

		float sx = x - length / 2;
		float sy = y - fontHeight / 2;

		// save and restore keep the reveal clip from affecting later drawing.
		canvas.save();

		// to animation
		float step = length + perWidth * 2;
		// Half-width of the clip grows linearly to step by the end of the duration. Example:
		// length 200 and perWidth 20 give a step of 240. Halfway through, fullStep is 120, which
		// already covers the 240-wide background, so the reveal completes at mid-duration.
		float fullStep = (time - startTimes[textIndex]) * step / config.duration;
		canvas.clipRect(x - fullStep, sy, x + fullStep, sy + fontHeight);

		textPaint.setColor(backColor);
		canvas.drawRect(sx - perWidth, sy, sx + length + perWidth, sy + fontHeight, textPaint);

		textPaint.setColor(textColor);
		// Baseline is chosen so that the glyph box from top to bottom is centered on y.
		canvas.drawText(text, sx, y - (fm.top + fm.leading) / 2 - fm.bottom / 2, textPaint);

		canvas.restore();
	}

	@Override
	public void draw(Canvas canvas, Paint paint, int vw, int vh, Object view) {
		// Draws at the stored offset, which is -1 until setCurrentTimeOffset is called.
		draw(timeOffset, canvas, paint, vw, vh, view);
	}

	@Override
	public void draw(long time, Canvas canvas, Paint paint, int vw, int vh, Object view) {
		if (configs != null) {
			for (int i = 0; i < configs.length; i++) {
				if (!isActive(configs[i], time))
					continue;
				drawText(i, time, canvas, paint, vw, vh, view);
			}
		}
	}
}
