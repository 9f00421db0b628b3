/*
 * Turns a theme's JSON description into plain fields. parse reads metadata, version ranges and
 * image lists, then passes the head, tail and transition objects to ThemeStyleConfig.parse and the
 * audio object to ThemeAudioConfig.parse. Comma-separated values are split by private helpers that
 * put a default in place of any entry that fails to parse, instead of throwing. Relative paths go
 * to ResourceUtils.resolveFirstUri together with parentPath. Missing keys leave each field's
 * initial value.
 */
package com.pribelio.plugins.theme;

import android.graphics.Color;
import android.text.TextUtils;

import com.pribelio.plugins.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeConfig {
    /**
     * 名称
     */
    public String name = "";

    /**
     * 包名
     */
    public String packageName = "";

    /**
     * 支持的版本范围列表<br>
     * 格式为i1-j1,i2-j2,...<br>
     */
    public List<Integer[]> supportVersionRange = new ArrayList<Integer[]>();

    /**
     * 是否需要购买 false为免费
     */
    public boolean needBuy = false;

    /**
     * 插件类型
     */
    public int pluginType = 1;

    public String host = "";

    public String path = "";
    
    
    /**
     * 根路径，由host和path组合而成
     */
    public String parentPath = "";

    /**
     * 比例
     */
    public String ratio = "";

    /** 小图列表 */
    public String[] smallImg = null;

    /** 中图列表 */
    public String[] mediumImg = null;

    /** 大图列表 */
    public String[] bigImg = null;

    /** 主题开始动画配置 */
    public ThemeStyleConfig head = null;

    /** 主题结束动画配置 */
    public ThemeStyleConfig tail = null;

    /** 主题转场动画配置 */
    public ThemeStyleConfig transition = null;
    
    /**主题音乐配置*/
    public ThemeAudioConfig audio = null;

    /**
     * Uses plain String.split, so trailing empty pieces are dropped, but an empty source still
     * yields one empty element.
     */
    private static String[] splitStrings(String src, String regex) {
        return src.split(regex);
    }

    /**
     * Splits the source, then parses each piece, storing defaultValue for any piece that fails;
     * for example, "10,x,30" with default -1 gives {10, -1, 30}. Integer.parseInt rejects spaces,
     * so padding that the separator regex does not consume also produces the default.
     */
    private static int[] splitToInts(String src, String regex, int defaultValue) {
        String[] srcs = src.split(regex);
        int[] intValues = new int[srcs.length];
        for (int i = 0; i < srcs.length; ++i) {
            int value = defaultValue;
            try {
                value = Integer.parseInt(srcs[i]);
            } catch (Exception e) {
                value = defaultValue;
            }
            intValues[i] = value;
        }
        return intValues;
    }

    /**
     * Float version of splitToInts, with the same fallback to defaultValue for each piece.
     */
    private static float[] splitToFloats(String src, String regex, float defaultValue) {
        String[] srcs = src.split(regex);
        float[] floatValues = new float[srcs.length];
        for (int i = 0; i < srcs.length; ++i) {
            float value = defaultValue;
            try {
                value = Float.parseFloat(srcs[i]);
            } catch (Exception e) {
                value = defaultValue;
            }
            floatValues[i] = value;
        }
        return floatValues;
    }

    /**
     * Returns an empty array rather than null when the key is missing or empty, so callers can
     * read length directly.
     */
    private static String[] optStringArray(JSONObject jobj, String name, String defvalue,
            String regex) {
        String value = jobj.optString(name, defvalue);
        if (!TextUtils.isEmpty(value)) {
            return splitStrings(value, regex);
        } else {
            return new String[0];
        }
    }

    /**
     * Same as optStringArray, but the pieces are parsed as ints, with -1 for each one that cannot
     * be parsed.
     */
    private static int[] optIntArray(JSONObject jobj, String name, String defvalue, String regex) {
        String value = jobj.optString(name, defvalue);
        if (!TextUtils.isEmpty(value)) {
            return splitToInts(value, regex, -1);
        } else {
            return new int[0];
        }
    }

    private static float[] optFloatArray(JSONObject jobj, String name, String defvalue,
            String regex) {
        String value = jobj.optString(name, defvalue);
        if (!TextUtils.isEmpty(value)) {
            return splitToFloats(value, regex, -1);
        } else {
            return new float[0];
        }
    }

    /**
     * This helper never returns an empty array. A missing key gives an empty string, which splits
     * into one empty piece and so becomes {defvalue}. Each piece goes through Color.parseColor, so
     * "#FF0000, blue, bad" gives red, blue and defvalue.
     */
    private static int[] optColorArray(JSONObject jobj, String name, int defvalue) {
        String[] colors = splitStrings(jobj.optString(name), "\\s*,\\s*");
        int[] colorValues = new int[colors.length];
        for (int i = 0; i < colors.length; ++i) {
            String color = colors[i];
            if (TextUtils.isEmpty(color)) {
                colorValues[i] = defvalue;
                continue;
            }
            int v = defvalue;
            try {
                v = Color.parseColor(color);
            } catch (Exception e) {
                v = defvalue;
            }
            colorValues[i] = v;
        }
        return colorValues;
    }

    /**
     * This class encapsulated video start, end and transition animation.
     */
    public static class ThemeStyleConfig {

        /**
         * The duration used for images until a ds value has been read.
         */
        public static final int DEFAULT_DURATION = 24;

        public ThemeTextConfig[] textConfig = null;
        /**
         * 样式类型
         */
        public String styleType = null;

        /** 帧图片目录 */
        public String imgDir = null;

        /** 图片列表 */
        public String[] imgs = null;

        /** 每张图片的时长 */
        public int[] imgDurations = null;

        public long duration = 0; 
        
        /** 延迟时间 */
        public long delay = 0;

        /**
         * 封装，解析ThemeStyleConfig
         * 
         * @param jobj json格式配置
         * @param path 父路径
         * @return
         */
        public static ThemeStyleConfig parse(JSONObject jobj, String path) {
            ThemeStyleConfig style = new ThemeStyleConfig();
            // textConfig stays null when textinfo is absent or not an array.
            JSONArray jarr  = jobj.optJSONArray("textinfo");
            if (null != jarr) {
                style.textConfig = new ThemeTextConfig[jarr.length()];
                for(int i = 0; i < jarr.length() ; i++) {
                    style.textConfig[i] = ThemeTextConfig.parse(jarr.optJSONObject(i), path);
                }
            }
            /** 解析路径 */
            style.imgDir = jobj.optString("bsd", style.imgDir);
            // bsd is resolved against the parent path only when it is present and non-empty;
            // otherwise imgDir stays null.
            if (!TextUtils.isEmpty(style.imgDir)) {
                style.imgDir = ResourceUtils.resolveFirstUri(path, style.imgDir);
            }

            // imgs is never null after parse; an absent bs yields an empty array.
            style.imgs = optStringArray(jobj, "bs", "", "\\s*,\\s*");

            // 解析动画执行时间，缺少的值沿用上一个值
            int[] durations = optIntArray(jobj, "ds", "", "\\s*,\\s*");
            // There is always at least one duration slot, even when no images are listed.
            style.imgDurations = new int[style.imgs.length == 0 ? 1 : style.imgs.length];
            // last changes only when a ds value exists, so missing entries repeat the previous
            // one. Traced: bs "a,b,c" with ds "40" gives {40, 40, 40}; ds "40,x" gives {40, -1,
            // -1}, because the failed parse becomes -1 and is carried forward; no ds gives {24,
            // 24, 24}.
            for (int i = 0, last = DEFAULT_DURATION; i < style.imgDurations.length; ++i) {
                style.imgDurations[i] = i < durations.length ? (last = durations[i]) : last;
            }

            // delay, st and duration are read on their own; duration is not derived from
            // imgDurations.
            style.delay = jobj.optLong("delay", 0);
            style.styleType = jobj.optString("st", null);
            style.duration = jobj.optLong("duration", 0);
            return style;
        }
    }

    
    
    
    /**
     * Only uri, name and smallImg are read from JSON. cachePath and smallImgCachePath stay null,
     * and unlike style and font paths, smallImg is not resolved against a parent path.
     */
    public static class ThemeAudioConfig {
        public String uri = null;
        public String cachePath = null;
        public String name = null;
        public String smallImg = null;
        public String smallImgCachePath = null;
        public static ThemeAudioConfig parse(JSONObject jobj) {
            ThemeAudioConfig audio = new ThemeAudioConfig();
            audio.uri = jobj.optString("uri", audio.uri);
            audio.name = jobj.optString("name", audio.name);
            audio.smallImg = jobj.optString("smallImg", audio.smallImg);
            return audio ;
        }
    }
    
    public static class ThemeTextConfig {
        public long delay = 0;
        public long duration = 0;
        public String text = null;
        public int[] colors = null;
        public String fontPath = null;
        public int textSize = 0;
        public int textHeight = 0;
        public float[] pos = null;
        
        /**
         * colors always has at least one entry, white when tcs is absent. pos is empty when absent
         * and holds -1 for any coordinate that cannot be parsed. fontPath is resolved against path
         * only when tf is non-empty.
         */
        public static ThemeTextConfig parse(JSONObject jobj, String path) {
            ThemeTextConfig textInfo = new ThemeTextConfig();
            textInfo.delay = jobj.optLong("delay", textInfo.delay);
            textInfo.duration = jobj.optLong("duration", textInfo.duration);
            textInfo.text = jobj.optString("text", textInfo.text);
            textInfo.colors = ThemeConfig.optColorArray(jobj, "tcs", Color.WHITE);
            textInfo.fontPath = jobj.optString("tf", textInfo.fontPath);
            if (!TextUtils.isEmpty(textInfo.fontPath)) {
                textInfo.fontPath = ResourceUtils.resolveFirstUri(path, textInfo.fontPath);
            }
            textInfo.textSize = jobj.optInt("tsize", textInfo.textSize);
            textInfo.textHeight = jobj.optInt("height", textInfo.textHeight);
            textInfo.pos = ThemeConfig.optFloatArray(jobj, "pos", "", "\\s*,\\s*");
            return textInfo;
        }
    }
    
    /**
     * 解析主题JSON配置文件
     * 
     * @param jobj JSON配置文件
     * @return 主题配置
     */
    public static final ThemeConfig parse(JSONObject jobj) {
        ThemeConfig config = new ThemeConfig();
        config.name = jobj.optString("name", config.name);
        config.packageName = jobj.optString("pkgName", config.packageName);

        // sv is a comma list of ranges. Traced: "3-5" gives {3, 5}, and "7" gives {7, 7}. "5-3"
        // gives {5, 5}, since max is raised to min. "9-x" gives {9, MAX_VALUE}, because the upper
        // bound that cannot be parsed becomes -1. "9-" gives {9, 9}, because split drops the
        // trailing empty piece. "-" splits to nothing and gives {0, MAX_VALUE}.
        String srcSupportRange = jobj.optString("sv", "");
        if (!TextUtils.isEmpty(srcSupportRange)) {
            String[] ranges = splitStrings(srcSupportRange, "\\s*,\\s*");
            for (int i = 0; i < ranges.length; ++i) {
                String range = ranges[i];
                int[] versions = splitToInts(range, "\\s*-\\s*", -1);
                int min = 0, max = Integer.MAX_VALUE;
                if (versions.length >= 2) {
                    min = versions[0];
                    max = (versions[1] != -1) ? versions[1] : Integer.MAX_VALUE;
                } else if (versions.length == 1) {
                    min = max = versions[0];
                }
                max = (max >= min) ? max : min;
                Integer[] vs = new Integer[2];
                vs[0] = min;
                vs[1] = max;
                config.supportVersionRange.add(vs);
            }
        }

        config.needBuy = jobj.optBoolean("buy", config.needBuy);
        config.pluginType = jobj.optInt("pluginType", config.pluginType);

        config.host = jobj.optString("host", config.host);
        config.path = jobj.optString("path", config.path);
        
        // This must run before the image lists and the styles below, since they all resolve
        // against parentPath.
        config.parentPath = ResourceUtils.resolveFirstUri(config.host, config.path);

        config.smallImg = optStringArray(jobj, "smallImg", "", "\\s*,\\s*");
        config.mediumImg = optStringArray(jobj, "mediumImg", "", "\\s*,\\s*");
        config.bigImg = optStringArray(jobj, "bigImg", "", "\\s*,\\s*");

        // optStringArray never returns null, so when a key is missing these loops run over an
        // empty array.
        if (null != config.smallImg) {
            for (int i = 0; i < config.smallImg.length; i++) {
                config.smallImg[i] = ResourceUtils.resolveFirstUri(config.parentPath, config.smallImg[i]);
            }
        }

        if (null != config.mediumImg) {
            for (int i = 0; i < config.mediumImg.length; i++) {
                config.mediumImg[i] = ResourceUtils.resolveFirstUri(config.parentPath, config.mediumImg[i]);
            }
        }

        if (null != config.bigImg) {
            for (int i = 0; i < config.bigImg.length; i++) {
                config.bigImg[i] = ResourceUtils.resolveFirstUri(config.parentPath, config.bigImg[i]);
            }
        }

        config.ratio = jobj.optString("ratio", config.ratio);

        // optJSONObject yields null for an absent or non-object value, which leaves head, tail,
        // transition and audio null.
        JSONObject jobjHead = jobj.optJSONObject("head");
        if (null != jobjHead) {
            config.head = ThemeStyleConfig.parse(jobjHead, config.parentPath);
        }

        JSONObject jobjTail = jobj.optJSONObject("tail");
        if (null != jobjTail) {
            config.tail = ThemeStyleConfig.parse(jobjTail, config.parentPath);
        }

        JSONObject jobjTransition = jobj.optJSONObject("transition");
        if (null != jobjTransition) {
            config.transition = ThemeStyleConfig.parse(jobjTransition, config.parentPath);
        }
        
        JSONObject jobjAudio = jobj.optJSONObject("audio");
        if(null != jobjAudio) {
            config.audio = ThemeAudioConfig.parse(jobjAudio);
        }
        return config;
    }

}
