/*
 * Stand-in for the host platform: runs a function expression before it is used, e.g. a dynamic
 * default value "CONCAT($name$, '-1')" whose $field$ variables take the given values. The work is
 * done by the execute(String, Map) method of the service class named by executeServiceClass. A
 * failure is appended to errorMsg and gives null.
 */
package kd.hr.hbp.business.service.function;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class FunctionSubPageService {

    public Object preExecuteExpr(String expression, Map<String, Object> values, StringBuilder errorMsg,
            String executeServiceClass) {
        try {
            Object service = Class.forName(executeServiceClass).newInstance();
            return service.getClass().getMethod("execute", String.class, Map.class).invoke(service, expression, values);
        } catch (InvocationTargetException e) {
            errorMsg.append(e.getCause() == null ? e.toString() : e.getCause().getMessage());
        } catch (ReflectiveOperationException | RuntimeException e) {
            errorMsg.append(e.getMessage());
        }
        return null;
    }
}
