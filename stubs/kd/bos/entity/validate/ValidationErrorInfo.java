/*
 * Stand-in for the host platform: a validation error of an operation: the pk of the failed object, the entity
 * (the main entity or the entry) it is about, the row index in that entry (0-based; 0 for the main entity) and
 * the message.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String entityKey;
    private final int rowIndex;
    private final String message;

    public ValidationErrorInfo(Object pkValue, String entityKey, int rowIndex, String message) {
        this.pkValue = pkValue;
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ValidationErrorInfo(" + pkValue + ", " + entityKey + "[" + rowIndex + "]: " + message + ")";
    }
}
