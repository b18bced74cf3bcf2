/* Stand-in for the host platform: the platform's services by name (the interface's simple name), one instance each. */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ServiceFactory {

    private static final Map<String, String> IMPLEMENTATIONS = new HashMap<>();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        IMPLEMENTATIONS.put("IInteService", "kd.bos.inte.service.InteServiceImpl");
        IMPLEMENTATIONS.put("TelephoneService", "kd.bos.i18n.api.telephone.TelephoneService");
        IMPLEMENTATIONS.put("IBaseDataService", "kd.bos.service.BaseDataServiceImpl");
        IMPLEMENTATIONS.put("PermissionService", "kd.bos.servicehelper.permission.PermissionServiceHelper");
    }

    public static <T> T getService(Class<T> cls) {
        return cls.cast(getService(cls.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        String className = IMPLEMENTATIONS.get(serviceName);
        if (className == null) {
            throw new KDException(new ErrorCode("service.notfound", "No service named %s"), serviceName);
        }
        return INSTANCES.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + name, e);
            }
        });
    }
}
