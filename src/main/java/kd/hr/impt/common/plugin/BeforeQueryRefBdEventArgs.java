/*
 * Prepares a lookup of referenced base data. Besides what BaseBeforeQueryRefBdEventArgs keeps from
 * the extension parameters and the shared custom-parameter map, it carries three more things: the
 * bill data records still to be resolved, the raw source values parsed for the lookup as maps, and
 * an ImptPluginContext. None of these three is set by the constructor; each stays null until its
 * setter runs.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.sdk.annotation.SdkPublic;

/**
 * F7基础资料查询前事件参数
 *
 */
@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 4251641535779379084L;

    /**
     * Not passed to the base class; it is set separately through setContext.
     */
    private ImptPluginContext context;

    /**
     * 待解析数据集合
     */
    private List<ImportBillData> billDataList;

    /**
     * 原始解析的sourceValue值
     */
    private List<Map<String, Object>> sourceCondition;

    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public void setContext(ImptPluginContext context) {
        this.context = context;
    }
}
