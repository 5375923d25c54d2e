package app.ringtone;

import timeformat.DurationFormatter;

public abstract class TimeFormatter {
    /**
     * With showTenth the pattern has no minutes field; otherwise minutes come before the seconds.
     */
    public static String formatTime(long l, boolean showTenth, boolean alwaysShowHours) {
        if (showTenth) {
            return DurationFormatter.format(l, "ss.SSS", alwaysShowHours);
        } else {
            return DurationFormatter.format(l, "mm:ss.SSS", alwaysShowHours);
        }
    }

    /**
     * Always passes true for the hours flag.
     */
    public static String formatMinutes(long l) {
        return formatTime(l, false, true);
    }
}
