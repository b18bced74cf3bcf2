/* Stand-in for the host platform: constants of the app layer. */
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public class HIESConstant {

    /** Id of the labour-relation status period "in progress" (hbss_laborrelstatus.labrelstatusprd). */
    public static final Long LABRELSTATUSPRD_ING = 1020L;

    /** Id of the organisation classification 1010 (otclassify). */
    public static final Long OTCLASSIFY_1010 = 1010L;

    /** Line break between messages in one cell or text. */
    public static final String LINE_SEPARATOR = "\n";

    /** White space and the characters a file name may not hold; removed from file names and read cell texts. */
    public static final Pattern SpecCharPattern = Pattern.compile("[\\s\\\\/:*?\"<>|]");
}
