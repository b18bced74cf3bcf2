/* Stand-in for the host platform: turns a base-data field and its import format into the column key of the template. */
package kd.hr.hies.common.constant;

import kd.bos.entity.BasedataEntityType;

public class BaseInfoFormatConstant {

    /**
     * The field key a template column holds for a base-data field imported in the given format:
     * "number" -> field.numberProp, "name" -> field.nameProp, "id" -> field.id, "number_name" -> field.
     * Query (person) fields use the plain "number" and "name".
     */
    public static String tran(String field, String imptAttr, BasedataEntityType refPropType, boolean isQueryProp) {
        String numberProp = "number";
        String nameProp = "name";
        if (!isQueryProp && refPropType != null) {
            if (refPropType.getNumberProperty() != null) {
                numberProp = refPropType.getNumberProperty();
            }
            if (refPropType.getNameProperty() != null) {
                nameProp = refPropType.getNameProperty();
            }
        }
        if ("number".equalsIgnoreCase(imptAttr)) {
            return field + "." + numberProp;
        } else if ("name".equalsIgnoreCase(imptAttr)) {
            return field + "." + nameProp;
        } else if ("id".equalsIgnoreCase(imptAttr)) {
            return field + ".id";
        }
        return field;
    }
}
