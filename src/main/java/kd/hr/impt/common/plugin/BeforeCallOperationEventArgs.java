/*
 * Carries what will be handed to the business operation when import data is stored: the bill data
 * records, a group name for the operation type, the matching dynamic objects, and maps of
 * operation names and OperateOption values. Only the ImportContext is set by the constructor, and
 * every other field starts null. A plugin therefore sees only what the caller filled in through
 * the setters, and every accessor stores or returns the reference directly.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 导入数据入库执行业务OP之前事件参数
 *
 */
@SdkPublic(scriptName = "调用业务OP前事件参数")
public class BeforeCallOperationEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3511189309516137343L;

    /**
     * 待处理数据集
     */
    private List<ImportBillData> importBillDatas;

    /**
     * 操作类型
     */
    private String groupName;

    /**
     * 待处理动态对象
     */

    private Object[] dynamicObjects;

    /**
     * 操作名称
     */
    private Map<String, String> submitOPs;

    /**
     * 操作参数
     */
    private Map<String, OperateOption> operateOptions;

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs = submitOPs;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public void setOperateOptions(Map<String, OperateOption> operateOptions) {
        this.operateOptions = operateOptions;
    }

    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Object[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    /**
     * Sets only the context; the bill data, group name, objects and operation maps must each be
     * set separately.
     */
    public BeforeCallOperationEventArgs(ImportContext context) {
        super(context);
    }
}
