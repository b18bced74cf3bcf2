/* Stand-in for the host platform: turns a stored field value into the text a template cell shows. */
package kd.hr.hies.business;

import java.util.HashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;

public class DataTypeHelper {

    /**
     * The cell text of a value: a combo value becomes its item name (remembered in marks under "field#value"), a
     * boolean becomes 是/否, anything else stays as it is.
     */
    public Object formatValidate(String fieldKey, String value, IDataEntityProperty prop, HashMap<String, String> marks) {
        if (value == null) {
            return null;
        }
        if (prop instanceof ComboProp) {
            String markKey = fieldKey + "#" + value;
            String name = marks.get(markKey);
            if (name == null) {
                name = value;
                for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                    if (value.equals(item.getValue())) {
                        name = item.getName().getLocaleValue();
                        break;
                    }
                }
                marks.put(markKey, name);
            }
            return name;
        }
        if (prop instanceof BooleanProp) {
            return Boolean.parseBoolean(value) || "1".equals(value)
                ? ResManager.loadKDString("是", "DataTypeHelper_0", "hrmp-hies-business")
                : ResManager.loadKDString("否", "DataTypeHelper_1", "hrmp-hies-business");
        }
        return value;
    }
}
