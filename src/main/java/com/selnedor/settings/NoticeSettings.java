/*
 * A singleton that reads and writes notice settings in NoticePreferences under fixed keys. When a
 * key is absent, each getter returns its own default: 0 for last shown time, 7 for show count, one
 * day for interval, and false for enabled.
 */
package com.selnedor.settings;

import com.android.billing.compat.notice.NoticePreferences;

public final class NoticeSettings {

    public static final NoticeSettings INSTANCE = new NoticeSettings();

    private static final String unusedKey = "kpfgsadant_aseerdzxcasd";

    private static String lastShownKey = "kpant_asdasd";
    private static String countKey = "kpsadant_asdzxcasd";
    private static String intervalKey = "kpfbgfrt_mangersawq";
    private static String enabledKey = "kpfbgfrt_aseerdzxcasd";

    private NoticeSettings() {
    }

    public final long getLastShownTime() {
        return NoticePreferences.getInstance().getLong(lastShownKey, 0L);
    }

    public final void setLastShownTime(long time) {
        NoticePreferences.getInstance().putLong(lastShownKey, time);
    }

    public final int getShowCount() {
        return NoticePreferences.getInstance().getInt(countKey, 7);
    }

    public final long getInterval() {
        // The default is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, worked out with long
        // operands.
        return NoticePreferences.getInstance().getLong(intervalKey, 24L * 60L * 60L * 1000L);
    }

    public final boolean getEnabled() {
        return NoticePreferences.getInstance().getBoolean(enabledKey, false);
    }

    public final void setEnabled(boolean enabled) {
        NoticePreferences.getInstance().putBoolean(enabledKey, enabled);
    }
}
