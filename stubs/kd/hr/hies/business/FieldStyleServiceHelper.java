/* Stand-in for the host platform: the template field styles of the import system parameters (hies_diaesysparam). */
package kd.hr.hies.business;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FieldStyleServiceHelper {

    /**
     * The global field style ({"header": {...}, "content": {...}}) kept in the system parameters' globalfieldstyle
     * text as {"globalfieldstyle": {...}}; null when none is set.
     */
    public static JSONObject getGlobalFieldStyle() {
        QFilter[] filters = null;
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", filters);
        if (sysParam == null) {
            return null;
        }
        String text = sysParam.getString("globalfieldstyle");
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return JSONObject.parseObject(text).getJSONObject("globalfieldstyle");
    }

    /** The field keys in their stored order: by each field's "seq". */
    public static List<String> getStoredFields(JSONObject fields) {
        return fields.entrySet().stream()
            .sorted(Comparator.comparingInt(entry -> ((JSONObject) entry.getValue()).getIntValue("seq")))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }
}
