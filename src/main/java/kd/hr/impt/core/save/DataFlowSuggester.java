/*
 * Tunes how many rows the instore dispatcher pulls per batch and how many operation threads it
 * keeps running, based on recent operation timings. The constructor fixes a batch ceiling from the
 * template's entity type. initDataFlowSuggest seeds the batch size and thread count from the total
 * row count. addExpenseTimes records each operation's elapsed time into a window of the last ten,
 * and runDataFlowSuggest compares that window's average with the callopStandExpense option to
 * shrink or grow both figures. The static helpers size the worker pool before a suggester exists
 * and record the chosen limits in the import trace.
 */
package kd.hr.impt.core.save;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

public class DataFlowSuggester {
    private static Log log = LogFactory.getLog(DataFlowSuggester.class);
    private ImportStart importStart;
    /**
     * Sliding window of the most recent elapsed times. It is guarded by lock both when appended to
     * and when summed.
     */
    private List<Long> lastExpenseTimes = new ArrayList<>(10);
    /**
     * Mean of the window, recomputed on each runDataFlowSuggest pass.
     */
    private long avgExpenseTimes;
    /**
     * Raw suggestions; callers read them through the getters, which apply floors of 50 rows and
     * one thread.
     */
    private int suggestBatchSize;
    private int suggestThreads;
    private int workerMaxThread;
    /**
     * Upper bound for suggestBatchSize when it grows: 50 for MESS, or for MEMS needing relation
     * instore, and 1000 otherwise.
     */
    private int maxBatchSize;
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Only maxBatchSize is fixed here. initDataFlowSuggest must still be called to seed the
     * suggestions, or both start at zero and only the getter floors apply.
     */
    public DataFlowSuggester(ImportStart importStart, int workerMaxThread) {
        this.importStart = importStart;
        this.workerMaxThread = workerMaxThread;
        this.maxBatchSize = getMaxBatchSize(importStart);
    }

    public void addExpenseTimes(Long expenseTimes) {
        //超出限制标准 记录
        Integer callopStandExpense = (Integer) importStart.getImportContext().getExtOption().get("callopStandExpense");
        // Every call slower than the callopStandExpense option adds one to the monitor's
        // callOp_timeOut total, whether or not the sample is stored below.
        if (expenseTimes > callopStandExpense) {
            importStart.getMonitor().addOtherTotalCount("callOp_timeOut", 1);
        }
        // tryLock drops the sample rather than waiting while computeAvgExpenseTime holds the lock.
        // Removing the oldest entry first keeps the window at no more than ten.
        if (lock.tryLock()) {
            try {
                if (lastExpenseTimes.size() >= 10) {
                    lastExpenseTimes.remove(0);
                }
                lastExpenseTimes.add(expenseTimes);
            } finally {
                lock.unlock();
            }
        }
    }

    public int getSuggestBatchSize() {
        // The floor is written back, so a cut below 50 in runDataFlowSuggest is raised again here;
        // for example, 60 scaled by 0.66 truncates to 39 and is returned as 50.
        if (suggestBatchSize < 50) {
            suggestBatchSize = 50;
        }
        return suggestBatchSize;
    }

    public int getSuggestThreads() {
        // Only a zero or negative count is raised to one. runDataFlowSuggest never scales a count
        // of one, so the floor matters mainly before seeding.
        if (suggestThreads < 1) {
            suggestThreads = 1;
        }
        return suggestThreads;
    }

    /**
     * Adjusts the suggestions once per dispatcher loop. When the average exceeds
     * callopStandExpense, both values are scaled by 0.66 and truncated, so 800 rows and 3 threads
     * become 528 and 1. Otherwise the batch size doubles up to maxBatchSize and the thread count
     * rises by one up to workerMaxThread; for example, 500 rows with a ceiling of 1000 becomes
     * 1000.
     */
    @ExcludeFromJacocoGeneratedReport
    public void runDataFlowSuggest() {
        // Returning on an empty window also keeps computeAvgExpenseTime from dividing by zero.
        if (lastExpenseTimes.size() == 0) {
            return;
        }
        this.computeAvgExpenseTime();

        Integer callopStandExpense = (Integer) importStart.getImportContext().getExtOption().get("callopStandExpense");
        if (avgExpenseTimes > callopStandExpense) {
            if (suggestBatchSize >= 2) {
                suggestBatchSize = (int) (suggestBatchSize * 0.66);
            }

            if (suggestThreads >= 2) {
                suggestThreads = (int) (suggestThreads * 0.66);
            }
        } else {
            suggestBatchSize *= 2;
            if (suggestBatchSize > this.maxBatchSize) {
                suggestBatchSize = this.maxBatchSize;
            }

            suggestThreads = ++suggestThreads;
            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    /**
     * Seeds the suggestions by total row count. Up to 5000 rows gives 1 thread and 50 rows; up to
     * 10000 gives 2 and 500; up to 100000 gives 3 and 800. Anything larger starts at the full
     * worker pool and maxBatchSize.
     */
    @ExcludeFromJacocoGeneratedReport
    public void initDataFlowSuggest() {
        int totalRowCount = importStart.getImportContext().getTotalRowCount();
        if(totalRowCount <= 5000){
            suggestThreads = 1;
            suggestBatchSize = 50;
        }else if(totalRowCount <= 10000){
            suggestThreads = 2;
            suggestBatchSize = 500;
        }else if (totalRowCount <= 100000){
            suggestThreads = 3;
            suggestBatchSize = 800;
        }else {
            suggestThreads = workerMaxThread;
            suggestBatchSize = maxBatchSize;
        }
    }

    /**
     * Takes the lock with a blocking call, unlike addExpenseTimes, so the sum sees a stable
     * window. Integer division truncates, so samples of 100 and 101 average to 100.
     */
    @ExcludeFromJacocoGeneratedReport
    private void computeAvgExpenseTime() {
        long total = 0L;
        lock.lock();

        try {
            for(Long item : lastExpenseTimes){
                total += item;
            }
            this.avgExpenseTimes = total / lastExpenseTimes.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取worker线程池大小
     *
     * @param importStart 入库开始
     * @return int
     */
    public static int getWorkerMaxThread(ImportStart importStart) {
        // Starts from the configured default. Transactional templates take the tiered count from
        // getOnDbTranWorkerMaxThread. Others double the default once all sheets together exceed
        // 200000 rows, so 250000 rows with a default of 8 gives 16. Sequence instore then forces a
        // single thread in every case, and the final value goes into the import trace.
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        boolean needDbTransaction = isNeedDbTransaction(importStart.getImportContext());
        log.info("getWorkerMaxThread_isNeedDbTransaction=" + needDbTransaction);
        if (needDbTransaction) {
            workerMaxThread = getOnDbTranWorkerMaxThread(importStart);
        }
        else {
            // 1-20w数据时候 业务单元视为正常数量级
            Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
            int totaolRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();

            if (totaolRows > 200000) {
                workerMaxThread *= 2; //2倍默认值
            }
        }
        // 顺序入库无论init线程开几个 都恒定为1个出库线程
        if (importContext.isEnableSequenceInstore()) {
            workerMaxThread = 1;
        }
        importStart.getMonitor().getImportTrace().getOther().put(
                DataFlowSuggester.class.getSimpleName() + "_workerMaxThread", workerMaxThread);
        return workerMaxThread;
    }

    /**
     * 是否需要数据库事务
     * MESS或者被MEMS被需要，获取BatchSize都认为是需要数据库事务
     *
     * @param importContext 导入上下文
     * @return boolean
     */
    private static boolean isNeedDbTransaction(ImportContext importContext) {
        // True for MESS, or for MEMS only when relation instore is needed. getMaxBatchSize and
        // submitToCallOpTask repeat this test, so thread count, batch ceiling and task splitting
        // agree.
        String entitytype = importContext.getTpl().getString("entitytype");
        // 有数据库事务 需要减少worker线程
        if ("MESS".equals(entitytype)
                || ("MEMS".equals(entitytype) &&
                importContext.isNeedRelationInStoreForMEMS())) {
            return true;
        }
        return false;
    }

    /**
     * 确认batchsize
     * 和是否有数据库事务一致
     *
     * @param importStart 导入开始
     * @return int
     */
    private static int getMaxBatchSize(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        // 1000 rows is the ceiling unless the same transactional test as isNeedDbTransaction
        // holds, which lowers it to 50.
        int maxBatchSize = 1000;
        // 有数据库事务 需要减少数据量
        String entitytype = importContext.getTpl().getString("entitytype");
        if ("MESS".equals(entitytype)
                || ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS())) {
            maxBatchSize = 50;
        }

        importStart.getMonitor().getImportTrace().getOther().put(
                DataFlowSuggester.class.getSimpleName() + "_maxBatchSize", maxBatchSize);
        return maxBatchSize;
    }

    @ExcludeFromJacocoGeneratedReport
    private static int getOnDbTranWorkerMaxThread(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        String entitytype = importContext.getTpl().getString("entitytype");
        Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
        // For MEMS, only sheets of entities that have relation fields are counted, found through
        // the reversed sheet-entity map; an entity with no sheet adds 0. For MESS, all sheet rows
        // are multiplied by the entity count, so 20000 rows and 3 entities count as 60000. Any
        // other type leaves the count at 0.
        int totaolRows = 0;
        // MEMS 只计算有关联关系的实体所在sheet的数据量
        if ("MEMS".equals(entitytype)) {
            Map<String, String> entitySheetMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
            for (String entityId : importContext.getEntityRelationField().keySet()) {
                String sheetName = entitySheetMap.get(entityId);
                totaolRows += sheetRowCountMap.getOrDefault(sheetName, 0);
            }
        } else if ("MESS".equals(entitytype)) {
            // MESS 总行数乘以实体数
            totaolRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();
            totaolRows = totaolRows * importContext.getEntityIdToUniqueValMap().size();
        }

        log.info("getOnDbTranWorkerMaxThread_sheetRowCountMap.size=" + sheetRowCountMap.size() +
                ",sheetEntityMap.sieze=" + importContext.getSheetEntityMap().size() +
                "entityRelationField.size=" + importContext.getEntityRelationField().size());
        log.info("getOnDbTranWorkerMaxThread_totaolRows=" + totaolRows);
        // Up to 10000 rows keeps the configured default. Each higher tier adds four threads per
        // step, from two steps above 10000 to six above 900000; for example, 60000 rows with a
        // default of 8 gives 8 + 2 * 4 = 16.
        int finalCount = MCConfigConstant.getWorkerMaxThread();
        int addOnceCount = 4; // 每档增加4个线程
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        if (totaolRows > 900000) {
            finalCount = workerMaxThread + 6 * addOnceCount;
        } else if (totaolRows > 600000) {
            finalCount = workerMaxThread + 5 * addOnceCount;
        } else if (totaolRows > 300000) {
            finalCount = workerMaxThread + 4 * addOnceCount;
        } else if (totaolRows > 100000) {
            finalCount = workerMaxThread + 3 * addOnceCount;
        } else if (totaolRows > 10000) {
            finalCount = workerMaxThread + 2 * addOnceCount;
        }

        return finalCount;
    }
}
