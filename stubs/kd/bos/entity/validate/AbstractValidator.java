/*
 * Stand-in for the host platform: the base of an operation validator. The operation service hands it the data
 * objects (getDataEntities) and calls validate(); errors added with addErrorMessage fail the object they are
 * about. An ExtendedDataEntity holding an entry row reports that entry and row (its data entity index is the row
 * index); one holding a main object reports the main entity.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The errors added by validate. */
    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        DynamicObject obj = dataEntity.getDataEntity();
        if (obj.getDynamicObjectType() instanceof MainEntityType) {
            errors.add(new ValidationErrorInfo(obj.getPkValue(), obj.getDynamicObjectType().getName(), 0, message));
            return;
        }
        Object bill = obj;
        while (bill instanceof DynamicObject && !(((DynamicObject) bill).getDynamicObjectType() instanceof MainEntityType)) {
            bill = ((DynamicObject) bill).getParent();
        }
        Object pk = bill instanceof DynamicObject ? ((DynamicObject) bill).getPkValue() : obj.getPkValue();
        errors.add(new ValidationErrorInfo(pk, obj.getDynamicObjectType().getName(), dataEntity.getDataEntityIndex(),
                message));
    }
}
