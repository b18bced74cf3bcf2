/* Stand-in for the host platform: creates objects and calls methods (public ones first, then private ones) by reflection, choosing the member whose parameters fit the arguments. */
package kd.hr.hbp.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

public class ReflectUtil {

    public static <T> T newInstance(Class<T> cls, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        for (Constructor<?> ctor : cls.getConstructors()) {
            if (fits(ctor.getParameterTypes(), actual)) {
                try {
                    return cls.cast(ctor.newInstance(actual));
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + cls.getName() + " fits the arguments");
    }

    public static Object invoke(Object target, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        List<Method> methods = new ArrayList<>(Arrays.asList(target.getClass().getMethods()));
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            methods.addAll(Arrays.asList(cls.getDeclaredMethods()));
        }
        for (Method method : methods) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), actual)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, actual);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " of " + target.getClass().getName()
                + " fits the arguments");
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
        return new IllegalStateException(cause);
    }
}
