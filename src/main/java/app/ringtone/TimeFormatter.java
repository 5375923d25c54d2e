/*
 * Formats millisecond durations with Apache Commons DurationFormatUtils.
 */
package app.ringtone;

import org.apache.commons.lang3.time.DurationFormatUtils;

public abstract class TimeFormatter {
    /**
     * The last flag is the zero-padding argument. When padded, 65432 ms gives "65.432" with
     * showTenth and "01:05.432" without it.
     */
    public static String formatTime(long millis, boolean showTenth, boolean alwaysShowHours) {
        if (showTenth) {
            return DurationFormatUtils.formatDuration(millis, "ss.SSS", alwaysShowHours);
        } else {
            return DurationFormatUtils.formatDuration(millis, "mm:ss.SSS", alwaysShowHours);
        }
    }

    public static String formatMinutes(long millis) {
        return formatTime(millis, false, true);
    }
}
