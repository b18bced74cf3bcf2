/*
 * Tracks a suggested thread count for the validation stage. The count starts at the configured
 * worker maximum and runDataFlowSuggest tunes it from the output queue's backlog, capped by the
 * workerMaxThread passed in; getSuggestThreads never returns less than 1. The static
 * getWorkerMaxThread works out that cap from configuration and the import context.
 */
package kd.hr.impt.core.validate;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

/**
 * 数据流程估量者
 */
public class ValidateDataFlowSuggester {
    private static Log log = LogFactory.getLog(ValidateDataFlowSuggester.class);
    private ImportStart importStart;
    private ImportQueue<ImportBillData> outQueue;
    private int suggestThreads;
    private int workerMaxThread;

    public ValidateDataFlowSuggester(ImportStart importStart,
                                     int workerMaxThread,
                                     ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.outQueue = outQueue;
        suggestThreads = MCConfigConstant.getWorkerMaxThread();
        this.workerMaxThread = workerMaxThread;
    }

    public int getSuggestThreads() {
        // A configured value below 1, e.g. 0, is raised to 1 and kept.
        if (suggestThreads < 1) {
            suggestThreads = 1;
        }
        return suggestThreads;
    }

    /**
     * 根据输出队列积压情况调整建议线程数：积压时减半，否则加一但不超过最大线程数。
     */
    public void runDataFlowSuggest() {
        // 3000 or more queued items counts as backlog.
        if (outQueue.getQueue().size() >= 3000) {
            if (suggestThreads >= 2) {
                // Halving truncates, e.g. 5 becomes 2; at 1 the guard leaves the count alone.
                suggestThreads = (int) (suggestThreads * 0.5);
            }
        } else {
            // Without backlog the count grows by one per call, up to workerMaxThread.
            suggestThreads = suggestThreads + 1;
            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    public static int getWorkerMaxThread(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        String entitytype = importContext.getTpl().getString("entitytype");
        Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
        int totaolRows = sheetRowCountMap.values().stream().mapToInt((c) -> c).sum();
        if ("MESS".equals(entitytype)) {
            totaolRows = totaolRows * importContext.getEntityIdToUniqueValMap().size();
        }

        if (importContext.isEnableSequenceInstore()) {// 启用顺序入库时校验阶段单线程
            workerMaxThread = 1;
        }
        // Records the cap in the import trace under the class's simple name plus _workerMaxThread.
        importStart.getMonitor().getImportTrace().getOther().put(ValidateDataFlowSuggester.class.getSimpleName() + "_workerMaxThread", workerMaxThread);
        return workerMaxThread;
    }
}
