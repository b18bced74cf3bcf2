/*
 * Estimates a sheet's data volume from a sample of its parsed bill data. It works out the average
 * UTF-8 JSON size per bill, extrapolates the bill count from the sheet's row count, and derives a
 * total size in megabytes. The result is stored under the sheet name in the import context's sheet
 * data size map, where TimeRemainingAnalyser reads totalCount. Any error is logged and written to
 * the import's error log instead of being thrown.
 */
package kd.hr.impt.core.parse;

import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 按sheet的前10个数据体评估整个sheet的数据量，供临时存储使用
 */
public class BillDataSizeAssessTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(BillDataSizeAssessTask.class);

    private Parser parser;

    private List<ImportBillData> billDatas;

    public BillDataSizeAssessTask(Parser parser, List<ImportBillData> billDatas) {
        this.parser = parser;
        this.billDatas = billDatas;
    }

    /**
     * 串行模式或MEMS关联存储时数据进入临时存储，需要评估数据量
     */
    public static boolean canTriggerBillDataSizeAssess(ImportContext importContext) {
        return importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS();
    }

    @Override
    public Object call() throws Exception {
        ImportContext importContext = parser.getImportStart().getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        try {
            long totalBytes = 0;
            int totalRows = 0;
            for (ImportBillData billData : billDatas) {
                // Rows per bill are counted inclusively, so a bill from row 3 to row 5 covers 3
                // rows.
                totalBytes += billData.getData().toJSONString().getBytes(StandardCharsets.UTF_8).length;
                totalRows += billData.getEndIndex() - billData.getStartIndex() + 1;
            }
            // The sheet name comes from the first sample, so all samples are taken to belong to
            // one sheet. An empty sample throws here, and the error is logged by the catch.
            String sheetName = billDatas.get(0).getSheetName();
            // At least 1 byte per bill.
            int perSize = (int) Math.max(1, totalBytes / billDatas.size());
            // 按样本中每个数据体的平均行数推算sheet的数据体数
            Integer sheetRowCount = importContext.getSheetRowCountMap().get(sheetName);
            int totalCount = billDatas.size();
            if (sheetRowCount != null && totalRows > 0) {
                // Example: 10 bills over 30 rows in a 300-row sheet gives 300*10/30 = 100. The
                // count never drops below the sample size.
                totalCount = Math.max(totalCount, (int) ((long) sheetRowCount * billDatas.size() / totalRows));
            }
            Map<String, Integer> result = Maps.newHashMapWithExpectedSize(3);
            // Whole megabytes, truncated: 2048 bytes per bill times 100 bills gives 204800 bytes,
            // which stores 0.
            result.put("totalSize", (int) ((long) perSize * totalCount / 1024 / 1024));
            result.put("totalCount", totalCount);
            result.put("perSize", perSize);
            importContext.getSheetDataSizeMap().put(sheetName, result);
            log.info("BillDataSizeAssessTask_sheet=" + sheetName + ",result=" + result);
        } catch (Throwable e) {
            log.error(e);
            parser.getImportStart().writeErrorLog(e);
        }
        return null;
    }
}
