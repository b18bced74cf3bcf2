/*
 * Event arguments given to plugins when an import task finishes. They report row and bill totals
 * and progress, save and validation success counts, and the background task id. Every value is set
 * through its setter after construction.
 */
package kd.hr.impt.common.plugin;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "导入任务完成后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterImportCompleteArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = -5938073051408389134L;

    /**
     * 导入总行数
     */
    private int totalRowCount;

    /**
     * 导入已完成行数
     */
    private int finishedRowCount;

    /**
     * 总单据数
     */
    private int totalBillCount;

    /**
     * 已完成的单据数
     */
    private int finishedBillCount;

    /**
     * 保存成功的单据数
     */
    private int successedBillCount;

    /**
     * 已完成校验的单据数
     */
    private int finishedValidateBillCount;

    /**
     * 校验成功的单据数
     */
    private int successedValidateBillCount;

    /**
     * 后台任务id
     */
    private Long taskPkId;

    /**
     * Every counter starts at 0 and taskPkId at null until set, so a plugin reading an unset
     * counter sees the same zero as a real count.
     */
    public AfterImportCompleteArgs(ImportContext context) {
        super(context);
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getFinishedBillCount() {
        return finishedBillCount;
    }

    public void setFinishedBillCount(int finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    public int getSuccessedBillCount() {
        return successedBillCount;
    }

    public void setSuccessedBillCount(int successedBillCount) {
        this.successedBillCount = successedBillCount;
    }

    public int getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    public void setFinishedValidateBillCount(int finishedValidateBillCount) {
        this.finishedValidateBillCount = finishedValidateBillCount;
    }

    public int getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }

    public void setSuccessedValidateBillCount(int successedValidateBillCount) {
        this.successedValidateBillCount = successedValidateBillCount;
    }

    public Long getTaskPkId() {
        return taskPkId;
    }

    /**
     * A boxed Long, so null means no task id was supplied.
     */
    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }
}
