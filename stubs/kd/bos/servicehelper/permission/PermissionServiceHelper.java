/*
 * Stand-in for the host platform: permission checks. The running user holds every permission:
 * every check passes, the permission holds in all orgs (the orgs of the store), the data rule is
 * "1=1" and no field-control rules apply. The dispatcher reaches the last two as the host's
 * "PermissionService".
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
            String permItemId) {
        return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(orgViewType));
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNumber) {
        return new FieldControlRules(new ArrayList<>());
    }

    public static String getDataRuleScript(long userId, String appId, String entityNumber, String permissionStatus,
            Map<String, Object> params) {
        return "1=1";
    }
}
