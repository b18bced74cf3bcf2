/*
 * Stand-in for the host platform: strict parsing of date texts. Each method tries its patterns in
 * order (with "-", "/", "." or no separator, and the Chinese year/month/day marks) and takes the
 * first that reads the whole text as a real date.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String[] YEAR_MONTHS = {"yyyy-MM", "yyyy/MM", "yyyy.MM", "yyyyMM", "yyyy年MM月"};

    private static final String[] DATES = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd", "yyyy年MM月dd日"};

    private static final String[] DATE_TIMES = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "yyyyMMddHHmmss",
        "yyyy年MM月dd日 HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd", "yyyy年MM月dd日"};

    public static Date parseDate(String text, DatePattern pattern) throws ParseException {
        return parse(text, pattern.getValue());
    }

    public static Date parseDate(String text) throws ParseException {
        return parse(text, DATES);
    }

    public static Date parseDate2YYYYMM(String text) throws ParseException {
        return parse(text, YEAR_MONTHS);
    }

    public static Date parseDateTime(String text) throws ParseException {
        return parse(text, DATE_TIMES);
    }

    private static Date parse(String text, String... patterns) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        String trimmed = text.trim();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(trimmed, pos);
            if (date != null && pos.getIndex() == trimmed.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }
}
