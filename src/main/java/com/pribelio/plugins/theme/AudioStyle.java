/*
 * Holds one theme music entry: its name, small image, source and cache paths, and the parsed audio
 * config.
 */
package com.pribelio.plugins.theme;

import android.graphics.drawable.Drawable;

public class AudioStyle {
    
    public String name;
    
    public Drawable smallImg;
    
    public String uri = null;
    
    public String cachePath;
    
    public String smallImgCachePath = null;
    
    public ThemeConfig.ThemeAudioConfig audioConfig;
    
    public void destroy() {
    }
}
