/*
 * Carries one parsed ImportBillData record to plugins after raw data parsing, paired with the
 * ImportContext given to the base class. The constructor stores the record; setData can replace
 * it, and getData returns whatever was stored last.
 */
package kd.hr.impt.common.plugin;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description: 原始数据解析结束事件参数
 */
@SdkPublic(scriptName = "原始数据解析后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterParseBillDataEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8739368465488597475L;

    private ImportBillData data;

    public ImportBillData getData() {
        return data;
    }

    public void setData(ImportBillData data) {
        this.data = data;
    }

    public AfterParseBillDataEventArgs(ImportContext context, ImportBillData data) {
        super(context);
        this.data = data;
    }
}
