package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times ("m:ss", "h:mm:ss") and download byte counts. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour up. */
    public static String formatTime(int millis) {
        return formatSeconds(Math.max(0, millis) / 1000);
    }

    public static String formatSeconds(int seconds) {
        int s = Math.max(0, seconds);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Fills a format with two sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a format with one size, e.g. "Downloading %1$s". */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in KiB, so byte counts of one download keep their ratio within a ProgressBar's int. */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes) >> 10);
    }
}
