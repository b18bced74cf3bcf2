/* Stand-in for the host platform: copies a DynamicObject with its entry rows. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    /**
     * A copy of the object: entry rows and multi-language texts are copied, referenced base data
     * objects are shared. onlyDbProperty skips properties that are not stored (blank alias or
     * dbIgnore); clearPrimaryKeyValue leaves the primary keys of the copy and its rows unset.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        String pkName = type.getPrimaryKey() == null ? null : type.getPrimaryKey().getName();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (clearPrimaryKeyValue && name.equals(pkName)) {
                continue;
            }
            if (onlyDbProperty && (org.apache.commons.lang3.StringUtils.isBlank(prop.getAlias())
                    || prop instanceof DynamicProperty && ((DynamicProperty) prop).isDbIgnore())) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = rows instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                value = rowsCopy;
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.set(name, value);
        }
        copy.setParent(source.getParent());
        return copy;
    }
}
