/*
 * Stand-in for the host platform: the HR operation service of one entity; runs the operation through the
 * operation service (kd.bos.service.operation.OperationServiceImpl) on objects of that entity.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class HRMPOperationServiceImpl {

    private final String entityNumber;

    public HRMPOperationServiceImpl(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objects, OperateOption option) {
        for (DynamicObject obj : objects) {
            if (!entityNumber.equals(obj.getDynamicObjectType().getName())) {
                throw new IllegalArgumentException("operation " + opKey + " of " + entityNumber
                        + " got an object of " + obj.getDynamicObjectType().getName());
            }
        }
        return new OperationServiceImpl().localInvokeOperation(opKey, objects, option);
    }
}
