/*
 * Turns text such as "3m 30s" into milliseconds and keeps the source text next to the result. Text
 * that cannot be parsed gives the caller's fallback.
 */
package com.galtalin.util;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.text.TextUtils;

public class Duration {

    public static final long SECONDS_PER_MINUTE = TimeUnit.MINUTES.toSeconds(1);
    public static final long SECONDS_PER_HOUR = TimeUnit.HOURS.toSeconds(1);
    public static final long SECONDS_PER_DAY = TimeUnit.DAYS.toSeconds(1);

    public static final long MILLIS_PER_SECOND = TimeUnit.SECONDS.toMillis(1);

    // Matches strings such as "1d 2h 3m 4s"; every part is optional
    public static final Pattern DURATION_PATTERN = Pattern.compile(
            "((\\d+)d)?\\s*((\\d+)h)?\\s*((\\d+)m)?\\s*((\\d+)s)?");

    public final String source;
    public final long millis;

    @Keep
    public Duration(String source) {
        this.source = source;
        // A string that does not parse leaves millis at 0.
        this.millis = parseDuration(source, 0);
    }

    /**
     * Returns the fallback for null, empty or non-matching input, or when parseInt throws because
     * a number is too large for an int. Parts must appear in d, h, m, s order, so "2h 1d" falls
     * back. For example, "1d 2h" gives 86,400,000 + 7,200,000 = 93,600,000.
     */
    public static long parseDuration(String str, long millis) {
        if (!TextUtils.isEmpty(str)) {
            Matcher matcher = DURATION_PATTERN.matcher(str);
            if (matcher.matches()) {
                try {
                    int days = parseIntOrZero(matcher.group(2));
                    int hours = parseIntOrZero(matcher.group(4));
                    int minutes = parseIntOrZero(matcher.group(6));
                    int seconds = parseIntOrZero(matcher.group(8));

                    millis = TimeUnit.DAYS.toMillis(days)
                            + TimeUnit.HOURS.toMillis(hours)
                            + TimeUnit.MINUTES.toMillis(minutes)
                            + TimeUnit.SECONDS.toMillis(seconds);

                } catch (Exception e) {
                    Log.w("Duration", e);
                }
            }
        }
        return millis;
    }

    /**
     * Optional groups that did not match come back as null, which this maps to 0.
     */
    public static int parseIntOrZero(String string) {
        if (string != null) {
            return Integer.parseInt(string);
        }
        return 0;
    }
}
