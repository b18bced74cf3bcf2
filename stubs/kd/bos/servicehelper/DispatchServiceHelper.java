/*
 * Stand-in for the host platform: calls a service by name, as the host does across apps, here in
 * the same process. invokeService asks <factoryPackage>.ServiceFactory.getService(serviceName)
 * for the service; invokeBOSService asks the platform's kd.bos.service.ServiceFactory. The method
 * is the public one of that name whose parameters take the arguments (ReflectUtil.invoke); what it
 * throws reaches the caller unchanged.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import kd.hr.hbp.common.util.ReflectUtil;

public class DispatchServiceHelper {

    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        Object service;
        try {
            Method getService = Class.forName(factoryPackage + ".ServiceFactory").getMethod("getService", String.class);
            service = getService.invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new UndeclaredThrowableException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service factory in " + factoryPackage, e);
        }
        return invoke(service, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(kd.bos.service.ServiceFactory.getService(serviceName), methodName, args);
    }

    private static Object invoke(Object service, String methodName, Object[] args) {
        return ReflectUtil.invoke(service, methodName, args);
    }
}
