/*
 * Event arguments given to plugins after a business operation call during import. They carry a
 * DynamicObject array and the operation's OperationResult next to the import context held by the
 * base class.
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 调用业务OP后事件参数
 */
@SdkPublic(scriptName = "调用业务OP后事件参数")
public class AfterCallOperationEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 4236001283348353009L;

    /**
     * 动态实体组
     */
    private DynamicObject[] dynamicObjects;

    /**
     * 调用业务OP结果
     */
    private OperationResult result;

    /**
     * Only the context is passed on; both fields stay null until their setters are called.
     */
    public AfterCallOperationEventArgs(ImportContext context) {
        super(context);
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public OperationResult getResult() {
        return result;
    }

    public void setResult(OperationResult result) {
        this.result = result;
    }
}
