/*
 * Gives plugins, before entity data is queried and loaded, the bill data records plus two lists of
 * QFilter conditions: one list of query filters and one of common filters. All three start null
 * and are stored and returned by reference.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询加载实体数据前事件参数
 *
 */
@SdkPublic(scriptName = "查询加载实体数据前事件")
public class BeforeLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -8125320133537796795L;

    /**
     * 数据
     */
    private List<ImportBillData> billDatas;

    /**
     * 查询过滤参数
     */
    private List<QFilter> qFilters;

    /**
     * 公共查询条件
     */
    private List<QFilter> commonFilters;

    public BeforeLoadEntityEventArgs(ImportContext context) {
        super(context);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    /**
     * The accessor names keep the lower-case q, getqFilters and setqFilters, and callers must use
     * those exact names.
     */
    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
