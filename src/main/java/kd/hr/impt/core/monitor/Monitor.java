/*
 * Collects runtime statistics for an import run and also runs as a worker that samples the
 * pipeline every two seconds. Other workers call the add methods to accumulate expense totals,
 * maxima and execution counts, queue and cache counts, and free-form trace data. Each group of
 * statistics has its own ReentrantLock. call appends queue sizes, dispatcher suggestions,
 * working-thread counts, base data sizes and CPU/memory readings to per-key sample lists. Once the
 * import stops, call waits for the remaining workers to end, forces them down after ten minutes
 * and writes the performance log to the task record.
 */
package kd.hr.impt.core.monitor;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ExistsValidatorPerformance;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportPerformance;
import kd.hr.impt.common.dto.ImportSampling;
import kd.hr.impt.common.dto.ImportTrace;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.end.Reporter;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.DataFlowSuggester;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 监控器 接收各线程的监控信息回传
 */
public class Monitor extends ImportWorker {

    private static Log log = LogFactory.getLog(Reporter.class);

    /**
     * 上次输出日志的时间戳
     */
    private long lastRunTimeStap = System.currentTimeMillis();

    /**
     * Each lock serializes one group of read-modify-write updates: expenseLock the expense maps of
     * importPerformance, queueLock its queue counts, cacheLock its cached counts, otherLock and
     * memsLock the other and mems maps of importTrace, and existValiLock the maps of
     * existsValidatorPerformance.
     */
    private ReentrantLock expenseLock = new ReentrantLock();

    private ReentrantLock queueLock = new ReentrantLock();

    private ReentrantLock cacheLock = new ReentrantLock();

    private ReentrantLock otherLock = new ReentrantLock();

    private ReentrantLock memsLock = new ReentrantLock();

    private ReentrantLock existValiLock = new ReentrantLock();

    /**
     * Holds per-key totals, maxima, execution counts and averages, filled by addExpenseStatistics,
     * addQueueStatistics, addTotalCachedCount and computeAverageExpense.
     */
    private ImportPerformance importPerformance = new ImportPerformance();

    /**
     * Maps each sample key to a list that grows by one value per sampling cycle, so a key sampled
     * every two seconds gains about 30 entries a minute.
     */
    private ImportSampling importSampling = new ImportSampling();

    /**
     * Its other map holds integer counters, lists and flags written by different methods, so each
     * key must keep one value type.
     */
    private ImportTrace importTrace = new ImportTrace();

    /**
     * 存在性校验性能监控
     */
    private ExistsValidatorPerformance existsValidatorPerformance = new ExistsValidatorPerformance();

    public ImportPerformance getImportPerformance() {
        return importPerformance;
    }

    public ImportSampling getImportSampling() {
        return importSampling;
    }

    public ImportTrace getImportTrace() {
        return importTrace;
    }

    public ExistsValidatorPerformance getExistsValidatorPerformance() {
        return existsValidatorPerformance;
    }

    /**
     * The name passed up here is the one the timeout phase compares against, so this worker is
     * left out of the alive list.
     */
    public Monitor(ImportStart importStart) {
        super(Monitor.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        // Sampling runs until the import is flagged stopped (for example by Terminator) or this
        // worker is ended, and each cycle starts with a two-second sleep.
        while (!importStart.isStoped() && !this.isEnd) {
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
                ImportQueue<ImportBillData> paserQueue = importStart.getPaserQueue();
                // Queue depths are recorded under each queue's own name, one value per cycle,
                // giving a backlog time series per pipeline stage.
                addSamplingData(paserQueue.getName(), paserQueue.getQueue().size());
                ImportQueue<ImportBillData> tempStoreQueue = importStart.getTempStoreQueue();
                addSamplingData(tempStoreQueue.getName(), tempStoreQueue.getQueue().size());
                ImportQueue<ImportBillData> waitInStoreQueue = importStart.getWaitInStoreQueue();
                addSamplingData(waitInStoreQueue.getName(), waitInStoreQueue.getQueue().size());

                ImportWorker importWorker = importStart.getInstoreDispatcher();
                // The in-store dispatcher may be absent, so its suggested batch size, suggested
                // threads and busy child-thread count are sampled only when it is present.
                if (importWorker != null) {
                    InstoreDispatcher instoreDispatcher = (InstoreDispatcher)importWorker;
                    DataFlowSuggester suggester = instoreDispatcher.getSuggester();
                    addSamplingData("suggestBatchSize", suggester.getSuggestBatchSize());
                    addSamplingData("suggestThreads", suggester.getSuggestThreads());
                    addSamplingData(instoreDispatcher.getName() + "_workingThreadCount",
                        instoreDispatcher.getChildThreadMonitor().get());
                }

                // The temp-store and validate workers are looked up in the workers map by simple
                // class name; when an entry is missing, that stage's samples are skipped.
                importWorker = importStart.getWorkers().get(TempStoreDispatcher.class.getSimpleName());
                if (importWorker != null) {
                    TempStoreDispatcher tempStoreDispatcher = (TempStoreDispatcher)importWorker;

                    addSamplingData(tempStoreDispatcher.getName() + "_workingThreadCount",
                        tempStoreDispatcher.getChildThreadMonitor().get());
                }

                importWorker = importStart.getWorkers().get(DataValidateManager.class.getSimpleName());
                if (importWorker != null) {
                    DataValidateManager dataValidateManager = (DataValidateManager)importWorker;
                    ValidateDataFlowSuggester suggester = dataValidateManager.getSuggester();
                    addSamplingData("Validator_suggestThreads", suggester.getSuggestThreads());
                    addSamplingData(dataValidateManager.getName() + "_workingThreadCount",
                        dataValidateManager.getChildThreadMonitor().get());
                }

                BaseDataContainer baseDataContainer = importStart.getImportContext().getBaseDataContainer();
                // Base data sizes are sampled only after more than 30 s have passed since
                // lastRunTimeStap. That stamp is reset only when a performance log is printed.
                // With printing off, every cycle after the first 30 s samples these sizes; with
                // printing on, the cycles between 30 and 60 s after each print do.
                if (baseDataContainer != null && System.currentTimeMillis() - lastRunTimeStap > 1000 * 30) {
                    Map<Object, DynamicObject> existsEntityDyMap = baseDataContainer.getExistsEntityDyMap();
                    addSamplingData("basedataIdTableCount", baseDataContainer.getBasedataIdTable().values().size());
                    addSamplingData("basedataTableCount", baseDataContainer.getBasedataTable().values().size());
                    addSamplingData("existsEntityDyMapCount", existsEntityDyMap.size());
                }

                Map<String, String> samplingCpuMem = MethodUtil.samplingCpuMem();
                // A key missing from the map returned by samplingCpuMem yields null, which
                // addSamplingData drops.
                addSamplingData("memory", samplingCpuMem.get("memory"));
                addSamplingData("cpu", samplingCpuMem.get("cpu"));

                // 判断是否开启了性能日志
                if ("true".equals(MCConfigConstant.isPrintMonitorLog())) {
                    // Prints at most once per 60 s, and resetting the stamp here also restarts the
                    // 30 s window used for base data sampling above.
                    if (System.currentTimeMillis() - lastRunTimeStap > 1000 * 60) {
                        // 上次打印超过60s，打印总日志
                        log.info("Performancelog->{}", getPerformancelog());
                        lastRunTimeStap = System.currentTimeMillis();
                    }
                }
            } catch (Throwable e) {
                // A failing cycle is logged and written to the import error log, and the loop
                // continues with the next cycle instead of ending the monitor.
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }

        // Timeout phase: after the import stops, keep polling until every other worker ends or 10
        // minutes pass.
        log.info(this.name + "_timeOut_started.");
        Date start = new Date();
        // If the sampling loop ended because isEnd was already set, this phase is skipped;
        // otherwise it polls every two seconds.
        while (!isEnd) {
            List<ImportWorker> alives = new LinkedList<>();
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
                Map<String, ImportWorker> workers = importStart.getWorkers();
                workers.values().forEach(worker -> {
                    // Ended workers and this monitor itself (name compared ignoring case) are
                    // excluded, so the list holds only other workers still running.
                    if (!worker.isEnd() && !name.equalsIgnoreCase(worker.getName())) {
                        alives.add(worker);
                    }
                });
                // 超过10分钟后强制关闭所有存活的线程
                if (alives.isEmpty()) {
                    isEnd = true;
                } else if (System.currentTimeMillis() - start.getTime() > 1000 * 60 * 10) {
                    alives.forEach(worker -> {
                        // Each worker is flagged ended before its pool is shut down. A failure
                        // while shutting one pool is logged and does not stop the other workers
                        // from being handled.
                        worker.setEnd(true);
                        try {
                            MethodUtil.shutdownNowThreadPool(worker.getPool());
                        } catch (Throwable e1) {
                            log.error(e1);
                        }
                    });
                    List<String> names = alives.stream().map(de -> de.getName()).collect(Collectors.toList());
                    // The names are stored before updatePerformancelog so they appear under
                    // trace.other.timeOutWorkers in the JSON written to the task.
                    importTrace.getOther().put("timeOutWorkers", names);
                    updatePerformancelog();
                    isEnd = true;
                }
            } catch (Throwable e) {
                // Errors in this phase are only logged, not added to the import error log, and the
                // loop retries after the next sleep.
                log.error(e);
            }
        }
        end();
        return null;
    }

    /**
     * Reads the statistics through importStart.getMonitor() rather than through this instance. The
     * LinkedHashMap keeps the JSON keys in the order trace, performance, exiValiPerf, sampling.
     */
    public String getPerformancelog() {
        LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<>();
        jsonMap.put("trace", importStart.getMonitor().getImportTrace());
        jsonMap.put("performance", importStart.getMonitor().getImportPerformance());
        jsonMap.put("exiValiPerf", importStart.getMonitor().getExistsValidatorPerformance());
        jsonMap.put("sampling", importStart.getMonitor().getImportSampling());
        return JSONObject.toJSONString(jsonMap);
    }

    /**
     * 添加耗时统计
     * 
     * @param obj
     * @param value
     * @param isSingle 是否只是统计总时间，不需要统计最大值
     */
    public void addExpenseStatistics(Class obj, Long value, boolean isSingle) {
        // Keys the statistic by the class's simple name, so every caller passing the same class
        // shares one entry.
        String simpleName = obj.getSimpleName();
        addExpenseStatistics(simpleName, value, isSingle);
    }

    /**
     * 添加耗时统计
     * 
     * @param key
     * @param value
     */
    public void addExpenseStatistics(String key, Long value, boolean isSingle) {
        // An empty key or a null value is ignored rather than recorded.
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            expenseLock.lock();
            Map<String, Integer> totalExpense = importPerformance.getTotalExpense();
            Integer oldValue = totalExpense.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                // Math.toIntExact throws ArithmeticException if the value or the running total
                // exceeds the int range, and the finally block still releases the lock.
                totalExpense.put(key, Math.toIntExact(value));
            } else {
                totalExpense.put(key, Math.toIntExact(oldValue + value));
            }
            // Single entries add to the total only and leave the maximum and execution count
            // unchanged; returning here still unlocks in finally. Example: calls of 100 and 50,
            // the second marked single, leave total 150 and count 1, so computeAverageExpense
            // reports 150.
            if (isSingle) {
                return;
            }
            addMaxExpense(key, value);
            addTotalExcuteCount(key);
        } finally {
            expenseLock.unlock();
        }
    }

    /**
     * 添加队列统计
     * 
     * @param key
     * @param value
     */
    public void addQueueStatistics(String key, Integer value, Integer total) {
        // Adds value to the running total under the key, while total, when given, is treated as a
        // current size and only feeds the maximum.
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            queueLock.lock();
            Map<String, Integer> totalQueueCount = importPerformance.getTotalQueueCount();
            Integer oldValue = totalQueueCount.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalQueueCount.put(key, value);
            } else {
                totalQueueCount.put(key, oldValue + value);
            }
            if (total != null) {
                addMaxQueueCount(key, total);
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * 添加缓存数据统计
     *
     * @param key
     * @param value
     */
    public void addTotalCachedCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            cacheLock.lock();
            Map<String, Integer> totalCachedCount = importPerformance.getTotalCachedCount();
            Integer oldValue = totalCachedCount.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalCachedCount.put(key, value);
            } else {
                totalCachedCount.put(key, oldValue + value);
            }
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * 累加其他计数
     *
     * @param key
     * @param value
     */
    public void addOtherTotalCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getOther();
            // Casts the stored value to Integer, so this key must hold only integers and must not
            // also be used by addOtherListData; otherwise the cast throws ClassCastException.
            Integer oldValue = (Integer)other.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                other.put(key, value);
            } else {
                other.put(key, oldValue + value);
            }
        } finally {
            otherLock.unlock();
        }
    }

    /**
     * 添加内存采样统计
     *
     * @param key
     * @param value
     */
    public void addMEMSTotalCount(String key, Integer value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            memsLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getMems();
            Integer oldValue = (Integer)other.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                other.put(key, value);
            } else {
                other.put(key, oldValue + value);
            }
        } finally {
            memsLock.unlock();
        }
    }

    /**
     * 添加其他列表数据
     *
     * @param key
     * @param value
     */
    public void addOtherListData(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            // Shares otherLock with addOtherTotalCount because both write the same other map.
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = importTrace.getOther();
            // The first value for a key creates a LinkedList, and later values are appended in
            // call order; any existing value under the key must be a List.
            List<Object> logs = (List<Object>)other.computeIfAbsent(key, val -> {
                return new LinkedList<>();
            });
            logs.add(value);
        } finally {
            otherLock.unlock();
        }
    }

    /**
     * 添加系统采样数据
     *
     * @param key
     * @param value
     */
    public void addSamplingData(String key, Object value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        // Takes no lock, and within this class its only caller is the sampling loop in call.
        Map<String, List<Object>> sampling = importSampling.getSampling();
        List<Object> logs = sampling.computeIfAbsent(key, val -> {
            return new LinkedList<>();
        });
        logs.add(value);
    }

    /**
     * 计算各个tran的平均耗时
     */
    public synchronized void computeAverageExpense() {
        // Each average is total divided by count in integer arithmetic and overwrites the earlier
        // result, e.g. total 250 over 3 executions gives 83.
        Iterator<Map.Entry<String, Integer>> iterator = importPerformance.getTotalExpense().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> next = iterator.next();
            Integer count = importPerformance.getTotalExcuteCount().get(next.getKey());
            // Keys recorded only as single entries have no execution count and therefore get no
            // average.
            if (!ObjectUtils.isEmpty(count)) {
                int avg = next.getValue() / count;
                importPerformance.getAverageExpense().put(next.getKey(), avg);
            }
        }
    }

    private void addMaxExpense(String key, Long value) {
        Map<String, Integer> maxExpense = importPerformance.getMaxExpense();
        Integer oldValue = maxExpense.get(key);
        // A value of -1 always overwrites the stored maximum, and any later positive value
        // replaces it because it is greater. Example: 300, then -1, then 120 leaves 120.
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1L)) {
            maxExpense.put(key, Math.toIntExact(value));
        } else {
            if (value > oldValue) {
                maxExpense.put(key, Math.toIntExact(value));
            }
        }
    }

    private void addTotalExcuteCount(String key) {
        Map<String, Integer> totalExcuteCount = importPerformance.getTotalExcuteCount();
        Integer count = totalExcuteCount.get(key);
        if (ObjectUtils.isEmpty(count)) {
            totalExcuteCount.put(key, 1);
        } else {
            totalExcuteCount.put(key, ++count);
        }
    }

    private void addMaxQueueCount(String key, Integer value) {
        Map<String, Integer> maxQueueCount = importPerformance.getMaxQueueCount();
        Integer oldValue = maxQueueCount.get(key);
        // A -1 total overwrites the maximum and then sticks, because the check below skips every
        // later value except another -1. Example: 40, then -1, then 90 leaves -1.
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1)) {
            maxQueueCount.put(key, value);
        } else {
            if (!oldValue.equals(-1)) {
                if (value > oldValue) {
                    maxQueueCount.put(key, value);
                }
            }
        }
    }

    /**
     * 添加存在性校验部分 耗时统计
     * 
     * @param key
     * @param value
     */
    public void addExistsValidatorStat(String key, Long value, boolean isSingle) {
        // Mirrors addExpenseStatistics for existence-check timings, which are kept in
        // existsValidatorPerformance under existValiLock rather than the general expense lock.
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            existValiLock.lock();
            Map<String, Integer> totalExpense = existsValidatorPerformance.getTotalExpense();
            Integer oldValue = totalExpense.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                totalExpense.put(key, Math.toIntExact(value));
            } else {
                totalExpense.put(key, Math.toIntExact(oldValue + value));
            }
            if (isSingle) {
                return;
            }
            addExistsValidatorMaxExpense(key, value);
            addExistsValidatorTotalExcuteCount(key);
        } finally {
            existValiLock.unlock();
        }
    }

    private void addExistsValidatorMaxExpense(String key, Long value) {
        Map<String, Integer> maxExpense = existsValidatorPerformance.getMaxExpense();
        Integer oldValue = maxExpense.get(key);
        // Same maximum rule as addMaxExpense: -1 overwrites, and any larger later value replaces
        // it.
        if (ObjectUtils.isEmpty(oldValue) || value.equals(-1L)) {
            maxExpense.put(key, Math.toIntExact(value));
        } else {
            if (value > oldValue) {
                maxExpense.put(key, Math.toIntExact(value));
            }
        }
    }

    private void addExistsValidatorTotalExcuteCount(String key) {
        Map<String, Integer> totalExcuteCount = existsValidatorPerformance.getTotalExcuteCount();
        Integer count = totalExcuteCount.get(key);
        if (ObjectUtils.isEmpty(count)) {
            totalExcuteCount.put(key, 1);
        } else {
            totalExcuteCount.put(key, ++count);
        }
    }

    /**
     * 超时情况下，更新任务性能日志
     */
    private void updatePerformancelog() {
        // The TaskInfo carries only the task id, the performance log and the system error log when
        // passed to TaskInfoHelper.doUpdate.
        TaskInfo info = new TaskInfo();
        ImportContext importContext = importStart.getImportContext();
        info.setId(importContext.getTaskPkId());
        // Averages are computed first so the serialized log includes them.
        importStart.getMonitor().computeAverageExpense();
        info.setPerformancelog(getPerformancelog());

        info.setSystemerrlog(SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
        TaskInfoHelper.doUpdate(info);
    }

}
