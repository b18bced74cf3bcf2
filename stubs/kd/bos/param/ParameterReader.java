/*
 * Stand-in for the host platform: reads parameters. A bill's parameters are the record of the
 * store entity bos_billparameter whose primary key is the form id (null when there is none). The
 * public parameters are the system properties named host.param.<key>; "true" and "false" read as
 * booleans.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class ParameterReader {

    private static final String PREFIX = "host.param.";

    public static DynamicObject getBillParameter(String formId) {
        return MemoryStore.load("bos_billparameter", formId);
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        Map<String, Object> params = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                String value = System.getProperty(name);
                boolean flag = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                params.put(name.substring(PREFIX.length()), flag ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return params;
    }
}
