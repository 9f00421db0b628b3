/*
 * Contract for a timed, drawable theme element. It receives host resources and a start time, and
 * reports its total duration and whether a given time falls inside it. It draws onto a canvas
 * sized to the video, in one overload at an explicit time offset.
 */
package com.pribelio.plugins.theme;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public interface IDynamicBean {

    public void setResources(Resources sysresources);

    public void setStartTime(long startTime);

    public void setCurrentTimeOffset(long currentTimeOffset);

    /**
     * 销毁
     */
    public void destroy();

    public long getTotalDuration();

    public long getStartTime();

    public long getCurrentTimeOffset();

    public boolean inTimeLine(long time);

    public void draw(long currentTimeOffset, Canvas canvas, Paint paint, int videoWidth,
            int videoHeight, Object view);
    
    
    public void draw(Canvas canvas, Paint paint, int videoWidth,
            int videoHeight, Object view);
}
