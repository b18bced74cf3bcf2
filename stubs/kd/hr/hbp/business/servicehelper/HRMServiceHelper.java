/*
 * Stand-in for the host platform: calls a service of an HR micro-service app by app, service and method name.
 * The stand-in hosts one such service, the HR data permission service of app "hrcs"
 * (IHRCSDataPermissionService); the running user holds every permission, so its data rules
 * (getDataRule, getDataRuleForBdProp) are the always-true filter "1 = 1".
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if ("hrcs".equals(appId) && "IHRCSDataPermissionService".equals(serviceName)
                && ("getDataRule".equals(methodName) || "getDataRuleForBdProp".equals(methodName))) {
            return new QFilter("1", "=", 1);
        }
        throw new IllegalArgumentException("no HR service " + appId + "/" + serviceName + "." + methodName);
    }
}
