/*
 * Reports import progress once a second while the import runs. It reads bill and row counters from
 * the import context and turns them into a percentage. When the user cannot terminate the import,
 * it passes that percentage through a virtual-progress calculation. Each cycle writes the
 * counters, remaining times and progress under the task's processing path in the hies application
 * cache. Progress is sent to the task center only when it changes, and while the Parser worker is
 * running an estimated total bill count can replace the counted one.
 */
package kd.hr.impt.core.monitor;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.end.Reporter;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.Parser;

/**
 * 进度计算及上报 负责按照时间间隔上报进度，进度反馈给任务中心
 */
public class Progresser extends ImportWorker {

    private static Log log = LogFactory.getLog(Reporter.class);

    /**
     * Last progress value sent to the task center; it starts at 0, so the first positive progress
     * is always sent.
     */
    private int lastProgressUpload;

    public Progresser(ImportStart importStart) {
        super(Progresser.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        log.info("Progresser_started.");
        // Kept across cycles so getAssessTotalBillCount can carry state between calls; it starts
        // with hasGetAllAssessTotalBillCount set to false.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("hasGetAllAssessTotalBillCount", false);
        while (!importStart.isStoped() && !this.isEnd) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
                int totalBillCount = importContext.getTotalBillCount();
                int totalRowCount = importContext.getTotalRowCount();
                int finishedRowCount = importContext.getFinishedRowCount();
                int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
                int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
                float finishedBillCount = importContext.getFinishedBillCount().floatValue();

                ImportWorker importWorker = importStart.getWorkers().get(Parser.class.getSimpleName());
                // The estimate is consulted only while the parser exists and has not ended; once
                // parsing is over, the counted total is used.
                if (importWorker != null && !importWorker.isEnd()) {
                    TimeRemainingAnalyser.getAssessTotalBillCount(importContext, params);

                    int assessTotalBillCount = (int)params.get("assessTotalBillCount");
                    // The estimate replaces the counted total only when it is larger, and the
                    // trace records progUsedAssessCount once that happens.
                    if (assessTotalBillCount > importContext.getTotalBillCount()) {
                        totalBillCount = assessTotalBillCount;
                        importStart.getMonitor().getImportTrace().getOther().put("progUsedAssessCount", true);
                    }
                }

                Map<String, Object> customData = Maps.newHashMapWithExpectedSize(16);
                customData.put("totalRowCount", String.valueOf(totalRowCount));
                customData.put("finishedRowCount", String.valueOf(finishedRowCount));
                customData.put("totalBillCount", String.valueOf(totalBillCount));
                customData.put("finishedBillCount", String.valueOf((int)finishedBillCount));
                customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
                customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));

                /**
                 * 校验的剩余时间
                 */
                TimeRemainingAnalyser timeRemainingAnalyser =
                    (TimeRemainingAnalyser)importStart.getWorkers().get(TimeRemainingAnalyser.class.getSimpleName());
                // The TimeRemainingAnalyser must be registered in the workers map; otherwise this
                // call throws, and the cycle ends in the catch block without updating the cache.
                customData.put("validateTimeRemaining", timeRemainingAnalyser.getValidateTimeRemaining());

                int progressUpload = getAnalysisProgress(finishedBillCount, totalBillCount);
                int timeRemaining = timeRemainingAnalyser.getTimeRemaining();
                // When the user cannot terminate, progress, remaining time and, if supplied, the
                // displayed finished bill count are replaced by the values from getVirtualProcess.
                if (!importContext.isCanUserTerminate()) {
                    Map<String, Integer> virtualProcess =
                        MethodUtil.getVirtualProcess(progressUpload, timeRemainingAnalyser.getTimeRemaining(),
                            finishedBillCount, totalBillCount);
                    progressUpload = virtualProcess.get("progress");
                    timeRemaining = virtualProcess.get("timeRemaining");

                    Integer finishedBillCount2 = virtualProcess.get("finishedBillCount");
                    if (finishedBillCount2 != null) {
                        customData.put("finishedBillCount", String.valueOf(finishedBillCount2));
                    }
                }
                customData.put("timeRemaining", timeRemaining);
                customData.put("progress", progressUpload);
                String taskPKId = String.valueOf(importStart.getImportContext().getTaskPkId());
                IHRAppCache cache = HRAppCache.get("hies");
                // The cache entry is rewritten every cycle, even when nothing changed.
                cache.put(MethodUtil.getTaskCachePath(taskPKId, ImportCacheKeyType.IMPORT, "processing"), customData);
                // Feedback is skipped for zero and for an unchanged value, so the task center is
                // called only on a real change.
                if (progressUpload > 0 && progressUpload != lastProgressUpload) {
                    lastProgressUpload = progressUpload;
                    IEGlobalTaskUtil.feedbackProgress(taskPKId, progressUpload, ImportCacheKeyType.IMPORT);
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
     * 从finishedBillCount的相除，得到最终的解析进度
     *
     * @param finishedBillCount
     * @param totalBillCount
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private int getAnalysisProgress(float finishedBillCount, int totalBillCount) {
        // Progress is finished bills over total bills as a truncated percentage, e.g. 250 of 1000
        // gives 25. Before any bill is finished, a fixed value based on total size is used: 800
        // bills give 50, 4500 give 10, and above 6000 the value stays 0.
        float progress = 0;
        if (finishedBillCount > 0) {
            progress = finishedBillCount / totalBillCount * 100;
        } else {
            if (totalBillCount <= 1000) {
                progress = 50;
            } else if (totalBillCount <= 2000) {
                progress = 40;
            } else if (totalBillCount <= 3000) {
                progress = 30;
            } else if (totalBillCount <= 4000) {
                progress = 20;
            } else if (totalBillCount <= 5000) {
                progress = 10;
            } else if (totalBillCount <= 6000) {
                progress = 5;
            }
        }
        // Any value below 1 is raised to 1, e.g. 5 of 1000 finished gives 0.5 and is reported as
        // 1.
        if (progress < 1) {
            progress = 1;
        }
        return (int)(progress);
    }
}
