/* Stand-in for the host platform: the kinds of task entries in the app cache (see MethodUtil.getTaskCachePath). */
package kd.hr.hies.common.constant;

public class ImportCacheKeyType {

    /** Import tasks; the same text as OprType.IMPORT.getValue(), which InstoreDispatcher uses for the same keys. */
    public static final String IMPORT = "import";
}
