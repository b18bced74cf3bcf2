/* Stand-in for the host platform: localized texts; returns the default text given by the caller (formatted with args). */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    /** The default text; when args are given, filled in ({0}-style or %s-style placeholders). */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0")) {
            return MessageFormat.format(text, args);
        }
        return String.format(text, args);
    }
}
