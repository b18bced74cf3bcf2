/*
 * Stand-in for the host platform: which org view and which org function an entity's permissions
 * are checked in. The stand-in has one org view and one org function for every entity.
 */
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    /** The administrative org view, the one every entity uses here. */
    private static final String ORG_VIEW_SCHEME = "15";

    /** The org function every entity's main org is checked for here. */
    private static final String ORG_FUNCTION = "01";

    public static String getPermOrgViewScheme(String entityNumber) {
        return ORG_VIEW_SCHEME;
    }

    public static String getPermOrgFuncId(String entityNumber) {
        return ORG_FUNCTION;
    }
}
