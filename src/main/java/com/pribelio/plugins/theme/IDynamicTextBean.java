/*
 * A timed theme element whose displayed strings and text style configs can be set from outside.
 */
package com.pribelio.plugins.theme;

public interface IDynamicTextBean extends IDynamicBean {
    public void setTextConfig(ThemeConfig.ThemeTextConfig[] textConfig);

    public void setTexts(String texts[]);

    public String[] getTexts();
}
