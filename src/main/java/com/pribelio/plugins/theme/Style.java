/*
 * Runtime form of one head, transition or tail animation: frame bitmaps with matching durations,
 * delay and duration, text config, and optional dynamic image and text beans. destroy releases all
 * of these.
 */
package com.pribelio.plugins.theme;

import android.graphics.Bitmap;

import java.util.List;

public class Style {

    /**
     * @see ThemeConfig.ThemeStyleConfig#styleType
     */
    public String styleType = null;
    
    /**
     * @see ThemeConfig.ThemeStyleConfig#textConfig
     */
    public ThemeConfig.ThemeTextConfig[] textConfig;
    
    public List<Bitmap> bitmaps;

    public List<Long> durations;
       
    public long delay;

    public long duration;


    public boolean isRecycled = false;
    /**
     * 销毁
     */
    public void destroy() {
        // The flag is set before anything is released, and nothing here clears it again.
        isRecycled = true;
        if (null != bitmaps) {
            for (int i = 0; i < bitmaps.size(); ++i) {
            	Bitmap bitmap = bitmaps.get(i);
            	if(bitmap != null && !bitmap.isRecycled()) {
            		// A failure while recycling one bitmap is swallowed, so the remaining bitmaps
            		// in the list are still released.
            		try {
            			bitmap.recycle();
            		} catch(Exception ex) {
            			
            		}
            	}
            }
            // After destroy both lists are null, so readers of bitmaps or durations must check for
            // null.
            bitmaps.clear();
            bitmaps = null;
        }
        if (null != durations) {
            durations.clear();
            durations = null;
        }
        
        if(bean != null ) {
            bean.destroy();
        }
        bean = null;
        
        if(textBean != null ) {
            textBean.destroy();
        }
        textBean = null;
    }

    public IDynamicBean bean;
    
    public IDynamicBean textBean;

}
