/*
 * Stand-in for the host platform: calls a service by name, as the host does across apps, here in
 * the same process. invokeService asks <factoryPackage>.ServiceFactory.getService(serviceName)
 * for the service; invokeBOSService asks the platform's kd.bos.service.ServiceFactory. The method
 * is the public one of that name whose parameters take the arguments; what it throws reaches the
 * caller unchanged (checked exceptions wrapped in UndeclaredThrowableException).
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.apache.commons.lang3.ClassUtils;

public class DispatchServiceHelper {

    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        Object service;
        try {
            Method getService = Class.forName(factoryPackage + ".ServiceFactory").getMethod("getService", String.class);
            service = getService.invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service factory in " + factoryPackage, e);
        }
        return invoke(service, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(kd.bos.service.ServiceFactory.getService(serviceName), methodName, args);
    }

    private static Object invoke(Object service, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), actual)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, actual);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Service " + service.getClass().getName() + " has no method " + methodName
                + " for these arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new UndeclaredThrowableException(cause);
    }
}
