/*
 * Contract for a theme plugin found at a path. init takes the host app's resources and that path,
 * while support and needBuy describe whether the theme can be offered. load reports failure by
 * returning false. The plugin exposes icons, banners, audio, its parsed ThemeConfig and the head,
 * transition and tail styles.
 */
package com.pribelio.plugins.theme;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public interface IThemePlugin {
    
    public void destroy();

    /**
     * @param sysresources 宿主程序的资源对象
     * @param path 插件路径
     */
    public boolean init(Resources sysresources, String path);

    public String getName();

    public String getPackageName();

    /**
     * @param version 版本号
     * @return true 支持
     */
    public boolean support(int version);

    public boolean needBuy();

    public static final int STYLE_HEAD = 1;
    public static final int STYLE_TRANSITION = 2;
    public static final int STYLE_TAIL = 3;

    /**
     * @return 如果加载失败，返回false
     */
    public boolean load();

    public boolean isLoaded();
    
    public Drawable getSmallIcon();
    public Drawable getBigBanner();
    public Drawable getMediumBanner();


    
    public AudioStyle getAudioStyle();
    
    public Style getHead();

    public Style getTransition();

    public Style getTail();

    public ThemeConfig getThemeConfig();

    public String getRatio();
    


    public Resources getResources();

    public boolean load(int type);

    public Object get(String uri);

}
