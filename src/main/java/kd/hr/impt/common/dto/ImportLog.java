/*
 * Gathers the errors of an import run by sheet and displayed row, together with empty row numbers
 * per sheet, error text keyed by integer, and a list of free-text logs. The writeRowLog overloads
 * that take positions build an ImportRowErrorLog owned by this log and pass it to the merging
 * writer. That writer keeps at most one entry per sheet and error index and folds messages for a
 * repeated row into the first entry.
 */
package kd.hr.impt.common.dto;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "数据引入错误日志")
public class ImportLog {

    /**
     * Sheet name to a map from displayed error row number to that row's single merged log entry.
     */
    private ConcurrentHashMap<String/*表名*/, ConcurrentHashMap<Integer/*错误行号*/, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>(1);
    /**
     * 行记录
     */
    private ConcurrentHashMap<Integer, String> errorInfos = new ConcurrentHashMap<>(16);
    /**
     * sheetName，Row-Num
     */
    private ConcurrentHashMap<String, Set<Integer>> emptyRowIndex = new ConcurrentHashMap<>(1);


    /**
     * A LinkedList returned directly by getErrorLogs, so callers add to it in place.
     */
    private List<String> errorLogs = new LinkedList<>();
    /**
     * 写入行错误信息
     *
     * @param sheetName  Sheet数据
     * @param startIndex 开始行号
     * @param endIndex   结束行好
     * @param msg        错误信息
     */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        // Passes this log as owner so the new entry is linked back to it before merging.
        writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, msg, this));
    }

    /**
     * 写入行错误信息
     *
     * @param sheetName  Sheet数据
     * @param startIndex 开始行号
     * @param endIndex   结束行号
     * @param errorIndex 显示行号
     * @param msg        错误信息
     */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg) {
        writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, this));
    }

    @SdkInternal
    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    @SdkInternal
    public void setRowErrors(ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors) {
        this.rowErrors = rowErrors;
    }

    @SdkInternal
    public ConcurrentHashMap<String, Set<Integer>> getEmptyRowIndex() {
        return emptyRowIndex;
    }

    @SdkInternal
    public void addEmptyRowIndex(String sheetName, Set<Integer> emptyRowIndex) {
        // A second call for the same sheet replaces its set instead of merging the two sets.
        this.emptyRowIndex.put(sheetName, emptyRowIndex);
    }

    /**
     * 线程安全的写错误日志，相同的行号的错误日志就进行信息的合并
     *
     * @param errorLog 错误信息封装
     */
    @SdkInternal
    public void writeRowLog(ImportRowErrorLog errorLog) {
        // The owner is set first, so even a log skipped by the empty check below points back to
        // this ImportLog.
        errorLog.setImportLog(this);
        // A log without message hash codes is dropped, so no empty entries appear in rowErrors.
        if (CollectionUtils.isEmpty(errorLog.getMsgHashCode())) {
            return;
        }
        // computeIfAbsent makes the per-sheet map the first time a sheet reports an error.
        ConcurrentHashMap<Integer, ImportRowErrorLog> logMap = rowErrors
                .computeIfAbsent(errorLog.getSheetName(),
                        val -> new ConcurrentHashMap<>());
        ImportRowErrorLog log = logMap.get(errorLog.getErrorIndex());
        // Two writes for sheet "A" with error index 5 leave one entry, whose message hash codes
        // hold both writes' codes; the second log object itself is not stored.
        if (log != null) {
            log.getMsgHashCode().addAll(errorLog.getMsgHashCode());
        } else {
            logMap.put(errorLog.getErrorIndex(), errorLog);
        }

    }

    /**
     * @return the errorLogs
     */
    @SdkInternal
    public List<String> getErrorLogs() {
        return errorLogs;
    }

    @SdkInternal
    public ConcurrentHashMap<Integer, String> getErrorInfos() {
        return errorInfos;
    }
}
