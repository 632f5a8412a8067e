package com.syrilor.foo.simplerssreaderpro;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Reads the dates that feeds give in pubDate and dc:date: RFC 822 and ISO 8601.
public class DateUtils {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    /** The date of a feed's pubDate or dc:date, or null when no known form fits. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // a fraction of any length is cut to milliseconds
        text = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\d+", "$1");
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
            parser.setLenient(false);
            if (!format.contains("z") && !format.contains("Z") && !format.contains("X")) {
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
