/*
 * Passes the full list of bill data records to plugins once data validation has finished, together
 * with the ImportContext given to the base class. The list from the constructor is kept by
 * reference, so a plugin that edits its entries or membership changes that same list.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description: 数据校验完成后事件参数
 */
@SdkPublic(scriptName = "数据校验完成后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -8006667743964575827L;

    private List<ImportBillData> billDatas;

    public AfterValidateEventArgs(ImportContext context, List<ImportBillData> billDataList) {
        super(context);
        billDatas = billDataList;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
