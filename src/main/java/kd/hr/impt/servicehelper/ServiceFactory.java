/*
 * Finds a service implementation by an interface's simple name. A static map pairs each simple
 * name with an implementation class name, and the instance comes from TypesContainer. The typed
 * overload only derives the key from the Class and casts.
 */
package kd.hr.impt.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.impt.mservice.ImportServiceImpl;
import kd.hr.impt.mservice.TemplateService;
import kd.hr.impt.mservice.api.IImportService;
import kd.hr.impt.mservice.api.ITemplateService;

public class ServiceFactory {

    // 接口简单名 -> 实现类全名
    private static Map<String, String> serviceMap;
    static {
        serviceMap = new HashMap<String, String>();
        serviceMap.put(IImportService.class.getSimpleName(),      ImportServiceImpl.class.getName());
        serviceMap.put(ITemplateService.class.getSimpleName(),      TemplateService.class.getName());
    }


    public static <T> T getService(Class<T> clazz) {
        // Example: ITemplateService.class gives the key "ITemplateService", which maps to
        // TemplateService's full name; the unchecked cast relies on that pairing.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name throws a localized business exception that includes the requested name.
        if (className == null) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到",
                    "ServiceFactory_0", "hrmp-hies-import" , new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
