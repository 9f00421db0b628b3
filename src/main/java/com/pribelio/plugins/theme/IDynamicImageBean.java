/*
 * A timed theme element that can also supply a bitmap, optionally for a given time offset.
 */
package com.pribelio.plugins.theme;

import android.graphics.Bitmap;

public interface IDynamicImageBean extends IDynamicBean {
    public Bitmap getBitmap();

    public Bitmap getBitmap(long currentTimeOffset);
}
