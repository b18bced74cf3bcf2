/*
 * Builds the failure report once an import ends with bills that were not fully processed, running
 * as a pool worker submitted by ImportStart.end(true). The source workbook is read twice: first to
 * collect merged-cell ranges per sheet, then by a failure handler that receives those ranges. It
 * then records the error-file paths and the serialized system error logs on the task record. Any
 * error in the reads is logged and added to the import error log rather than thrown, and the
 * finally block still records timing, updates the task, deletes the local copy and ends the
 * worker.
 */
package kd.hr.impt.core.end;

import java.io.File;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.ExcelReader;

/**
 * 汇总导入数据，sax获取合并信息。
 */
public class Reporter extends ImportWorker {

    private static final Log LOGGER = LogFactory.getLog(Reporter.class);

    public Reporter(ImportStart importStart) {
        // The name passed here is what getName() returns, so it becomes the key in ImportStart's
        // workers map and the label for this worker's timing statistic.
        super("Reporter", importStart, null, null, 0);
    }

    @Override
    public Object call() throws Exception {
        long time = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());

        LOGGER.info("Reporter_started.");
        try {
            File file = new File(importContext.getFileLocalPath());
            // If the local copy is gone, the file is downloaded from the context's file path
            // again, and the new path is stored on the context so the cleanup in the finally block
            // deletes this copy.
            if (!file.exists()) {
                // 本地文件可能已被删除，先重新下载到本地
                String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
                importContext.setFileLocalPath(localPatch);
                file = new File(localPatch);
            }

            MergeCellReadSheetHandler mergeCellReadSheetHandler = new MergeCellReadSheetHandler();
            // The merge-cell pass must come first: its map is copied into the failure handler
            // before the second read, which needs those ranges.
            new ExcelReader(importStart).readByWayType(file, mergeCellReadSheetHandler, "mergeCell");

            ExcelImportFailedSheetHandler excelImportFailedSheetHandler =
                new ExcelImportFailedSheetHandler(this);
            excelImportFailedSheetHandler.getMergeCellList().putAll(mergeCellReadSheetHandler.getMergeCellList());
            new ExcelReader(importStart).readByWayType(file, excelImportFailedSheetHandler, "fail");
            LOGGER.info("Reporter_end.");
        } catch (Throwable e) {
            LOGGER.error("Reporter-call() error:", e);
            importStart.writeErrorLog(e);
        } finally {
            importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - time, true);
            // Runs in finally so the task record gets its file paths and error logs even when
            // reading the workbook failed.
            updateFileUrl(importStart);
            ImportFileUtil.deleteLocalTempFile(importStart.getImportContext().getFileLocalPath());
            end();
        }
        return null;
    }

    /**
     * Updates only the id, both error-file URLs and the system error log on the task. Its own
     * failures are logged and added to the error log instead of being thrown, so the caller's
     * finally block still deletes the file and ends the worker. The error list is serialized
     * before such a failure is added, so that failure does not appear in the stored log.
     */
    private void updateFileUrl(ImportStart importStart) {
        try {
            /**
             * 更新导入任务的错误文件
             */
            TaskInfo info = new TaskInfo();
            ImportContext importContext = importStart.getImportContext();
            info.setId(importContext.getTaskPkId());
            info.setAlldatafileurl(importStart.getImportContext().getErrorFileForAllData());
            info.setErrdatafileurl(importStart.getImportContext().getErrorFileForErrorData());
            info.setSystemerrlog(SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
            TaskInfoHelper.doUpdate(info);
        } catch (Throwable e) {
            LOGGER.error("saveTaskInfo_exception.", e);
            importStart.writeErrorLog(e);
        }
    }
}
