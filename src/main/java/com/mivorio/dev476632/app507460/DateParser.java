package com.mivorio.dev476632.app507460;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds: RFC 822 (pubDate), ISO 8601 or a plain year. */
public final class DateParser {
    private static final String[] FORMATS = {
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /** The date, or null when the text is no date. A leading day name is ignored, even a wrong one. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String format : FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            try {
                return dateFormat.parse(trimmed);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
