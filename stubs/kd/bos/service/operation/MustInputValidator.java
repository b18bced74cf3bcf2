/*
 * Stand-in for the host platform: the must-input check of a save: every field marked mustInput in the metadata
 * (on the object and on its entry rows) needs a value, and an entry marked mustInput needs a row.
 */
package kd.bos.service.operation;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;

class MustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            check(dataEntity);
        }
    }

    private void check(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                Collection<DynamicObject> rows = obj.getDynamicObjectCollection(prop.getName());
                if (rows.isEmpty() && ((EntryProp) prop).isEntryMustInput()) {
                    addErrorMessage(dataEntity, String.format("“%s”至少需要一行。", prop.getDisplayName()));
                }
                int index = 0;
                for (DynamicObject row : rows) {
                    check(new ExtendedDataEntity(row, index++));
                }
            } else if (prop instanceof DynamicProperty && ((DynamicProperty) prop).isMustInput()
                    && isEmpty(obj.get(prop.getName()))) {
                addErrorMessage(dataEntity, String.format("“%s”是必录项。", prop.getDisplayName()));
            }
        }
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value.toString().trim().isEmpty();
    }
}
