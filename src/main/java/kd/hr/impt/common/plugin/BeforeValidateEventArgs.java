/*
 * Carries what import plugins receive before bill rows are validated: the parsed bills, plus two
 * optional maps of extension properties, one keyed per F7 field and one for the entity itself. The
 * constructor and setBillDatas store the bill list as given, without copying it, so a plugin's
 * edits to that list reach every holder of the same list. Both maps start null until a plugin or
 * caller sets them.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 数据校验前事件参数
 */
@SdkPublic(scriptName = "数据校验前事件参数")
@ExcludeFromJacocoGeneratedReport
public class BeforeValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3518582724481334797L;
    /**
     * 待校验的数据
     */
    private List<ImportBillData> billDatas;

    /**
     * F7字段扩展属性映射, 可用来指定动态对象名称字段(外层key字段key, 内部的map 是扩展属性key-value映射)
     */
    private Map<String, Map<String, String>> f7ExtUniqueValMap;

    /**
     * 实体扩展属性映射, 可用来指定动态对象名称字段(扩展属性key-value映射)
     */
    private Map<String, String> entityExtUniqueValMap;

    /**
     * Goes through the ImportContext constructor of the base class, so the context's template must
     * be present to read its import type, and getContext() is filled in.
     */
    public BeforeValidateEventArgs(ImportContext context, List<ImportBillData> billDatas) {
        super(context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, Map<String, String>> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }
}
