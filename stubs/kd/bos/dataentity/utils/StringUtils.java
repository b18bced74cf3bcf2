/* Stand-in for the host platform: null-safe string tests and splitting. */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True for null or text of only whitespace (any object is tested by its text). */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The pieces between whole separators, empty pieces dropped; none for null text. */
    public static String[] split(String text, String separator) {
        return text == null ? new String[0] : java.util.Arrays.stream(
                org.apache.commons.lang3.StringUtils.splitByWholeSeparator(text, separator))
                .filter(piece -> !piece.isEmpty()).toArray(String[]::new);
    }
}
