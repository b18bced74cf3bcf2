/*
 * Runs as a background worker that re-estimates once a second how many seconds validation and
 * storing still need, until the import stops or the worker ends. The two results sit in volatile
 * fields that other threads read through the getters. Both estimates use one proportional formula.
 * It takes the start time from the validate manager or the instore dispatcher and the
 * finished-bill counters from the import context. The static getAssessTotalBillCount estimates the
 * total bill count during parsing into a caller's params map. It switches for good to the sum of
 * the per-sheet assessments once every effective sheet has one.
 */
package kd.hr.impt.core.monitor;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;

/**
 * 剩余时间分析 按照已处理单据的速度估算校验和入库的剩余时间(秒)
 */
public class TimeRemainingAnalyser extends ImportWorker {

    private static Log log = LogFactory.getLog(TimeRemainingAnalyser.class);

    /**
     * Written only by the call loop and read from other threads, hence volatile.
     */
    private volatile int timeRemaining;

    private volatile int validateTimeRemaining;

    public TimeRemainingAnalyser(ImportStart importStart) {
        super(TimeRemainingAnalyser.class.getSimpleName(), importStart);
    }

    /**
     * 解析未结束时估算总单据数，结果放入params的assessTotalBillCount；
     * 所有有效sheet的数据量评估都已完成时，按评估的单据数合计，之后不再计算
     */
    public static void getAssessTotalBillCount(ImportContext importContext, Map<String, Object> params) {
        // Once the summed count has been stored, later calls leave params unchanged.
        if (Boolean.TRUE.equals(params.get("hasGetAllAssessTotalBillCount"))) {
            return;
        }
        List<String> effectSheetNames = importContext.getEffectSheetNames();
        Map<String, Map<String, Integer>> sheetDataSizeMap = importContext.getSheetDataSizeMap();
        // The sum is used only when every effective sheet has an entry written by
        // BillDataSizeAssessTask. A null or empty sheet list always falls through to
        // extrapolation.
        if (effectSheetNames != null && !effectSheetNames.isEmpty()
            && sheetDataSizeMap.keySet().containsAll(effectSheetNames)) {
            int assessTotalBillCount = 0;
            for (String sheetName : effectSheetNames) {
                assessTotalBillCount += sheetDataSizeMap.get(sheetName).get("totalCount");
            }
            params.put("assessTotalBillCount", assessTotalBillCount);
            params.put("hasGetAllAssessTotalBillCount", true);
            return;
        }
        // 按已解析行数的单据数推算全部行的单据数
        int assessTotalBillCount = importContext.getTotalBillCount();
        int finishedRowCount = importContext.getFinishedRowCount();
        int totalRowCount = importContext.getTotalRowCount();
        // Example: 50 bills in 200 of 1000 rows gives 50*1000/200 = 250. The long arithmetic
        // avoids int overflow. With no finished rows, or all rows finished, the current count is
        // kept.
        if (finishedRowCount > 0 && totalRowCount > finishedRowCount) {
            assessTotalBillCount = (int) ((long) assessTotalBillCount * totalRowCount / finishedRowCount);
        }
        params.put("assessTotalBillCount", assessTotalBillCount);
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public int getValidateTimeRemaining() {
        return validateTimeRemaining;
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info("TimeRemainingAnalyser_started.");
        while (!importStart.isStoped() && !this.isEnd) {
            try {
                // Sleeping before the first estimate means both values stay 0 for at least the
                // first second.
                TimeUnit.MILLISECONDS.sleep(1000);
                ImportContext importContext = importStart.getImportContext();
                int totalBillCount = importContext.getTotalBillCount();
                // Workers are looked up by simple class name. While a worker or the dispatcher is
                // absent, its estimate keeps its last value.
                DataValidateManager validateManager =
                    (DataValidateManager) importStart.getWorkers().get(DataValidateManager.class.getSimpleName());
                if (validateManager != null) {
                    validateTimeRemaining = remainingSeconds(validateManager.getValidateStartTime(),
                        importContext.getFinishedValidateBillCount().get(), totalBillCount);
                }
                InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
                if (instoreDispatcher != null) {
                    timeRemaining = remainingSeconds(instoreDispatcher.getCallopStartTime(),
                        importContext.getFinishedBillCount().get(), totalBillCount);
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }
        end();
        return null;
    }

    /**
     * 已用时间按已完成单据的比例推算剩余单据的用时，未开始或无完成单据时为0
     */
    private static int remainingSeconds(Date startTime, int finishedCount, int totalCount) {
        // Returns 0 before the stage starts, before its first finished bill, and once finished
        // reaches the total.
        if (startTime == null || finishedCount <= 0 || totalCount <= finishedCount) {
            return 0;
        }
        long usedMillis = System.currentTimeMillis() - startTime.getTime();
        // Example: 30000 ms used with 100 of 400 done gives 30000*300/100/1000 = 90 seconds.
        return (int) (usedMillis * (totalCount - finishedCount) / finishedCount / 1000);
    }
}
