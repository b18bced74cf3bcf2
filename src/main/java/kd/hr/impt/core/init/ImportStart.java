/*
 * Runs one import task. The constructor builds three queues bounded at 3000 bills each and a
 * thread pool. start() fires the afterInitContext plugin event, marks the task as running in the
 * cache, and creates and registers the workers in a name-keyed map through which they find each
 * other. It submits them to the pool and then blocks the calling thread on syncLock until another
 * thread notifies it. The Monitor and Parser workers are read from that map rather than created
 * here, so they must be registered before start(). After waking, start() either submits a Reporter
 * when bills remain unsaved or deletes the local file, then marks the run stopped and closes the
 * pool.
 */
package kd.hr.impt.core.init;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.ImportContextArgsDto;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.end.Reporter;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.monitor.Progresser;
import kd.hr.impt.core.monitor.Terminator;
import kd.hr.impt.core.monitor.TimeRemainingAnalyser;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.save.CustomInstoreDispatcher;
import kd.hr.impt.core.save.DataFlowSuggester;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;

public class ImportStart {
    private static Log log = LogFactory.getLog(ImportStart.class);

    /**
     * 主线程在此锁上等待，导入流程结束后被唤醒
     */
    public Object syncLock = new Object();
    /**
     * 一个导入任务全局的概念，可全局读取和设置各项导入任务静态数据(非运行时的数据内容)
     */
    private ImportContext importContext;
    /**
     * 用于运行本次导入的各个worker
     */
    private ThreadPool pool;

    /**
     * 集中管理本次导入的各个worker
     */
    private Map<String, ImportWorker> workers;
    /**
     * 待Parser的队列
     */
    private ImportQueue<ImportBillData> paserQueue;
    /**
     * 待临时存储和关联存储的队列
     */
    private ImportQueue<ImportBillData> tempStoreQueue;
    /**
     * 待持久化的队列
     */
    private ImportQueue<ImportBillData> waitInStoreQueue;
    /**
     * Set to true in end(). It is volatile so that workers on pool threads read the current value.
     */
    private volatile boolean isStoped = false;
    /**
     * 创建主线程的外部线程（比如，ImportTaskDispatcher）调用处理interrupt的变量
     */
    private volatile boolean isMainThreadInterrupt = false;

    public ImportStart(ImportContext importContext) {
        // Each queue is a LinkedBlockingQueue with a fixed capacity of 3000, so it never holds
        // more than 3000 bills at once.
        this.paserQueue = new ImportQueue("paserQueue", new LinkedBlockingQueue<ImportBillData>(3000), this);
        this.tempStoreQueue = new ImportQueue("tempStoreQueue", new LinkedBlockingQueue<ImportBillData>(3000), this);
        this.waitInStoreQueue = new ImportQueue("waitInStoreQueue", new LinkedBlockingQueue<ImportBillData>(3000),
            this);
        // The pool name includes the trace id, so a RequestContext must already exist on the
        // constructing thread.
        this.pool = ThreadPools.newCachedThreadPool(ImportStart.class.getSimpleName() + RequestContext.get().getTraceId(), 6, 15);
        this.importContext = importContext;
        this.workers = Maps.newHashMapWithExpectedSize(10);
    }

    public ThreadPool getPool() {
        return pool;
    }

    public Map<String, ImportWorker> getWorkers() {
        return workers;
    }

    public boolean isMainThreadInterrupt() {
        return this.isMainThreadInterrupt;
    }

    public void setMainThreadInterrupt(boolean mainThreadInterrupt) {
        this.isMainThreadInterrupt = mainThreadInterrupt;
    }

    /**
     * The order matters. The plugin event runs first so that context settings it changes, such as
     * serial mode or the custom instore parameter, are in place before the queue and dispatcher
     * choices below read them.
     */
    public void start() throws Exception {
        log.info("ImportStart_start.");
        fireSetImportContextEvent();
        initImportStatus();
        Progresser progresser = new Progresser(this);
        int validateWorkerMaxThread = ValidateDataFlowSuggester.getWorkerMaxThread(this);
        // Validated bills go straight to waitInStoreQueue only in parallel mode without the MEMS
        // relation store. Otherwise they go to tempStoreQueue, and the TempStoreDispatcher
        // submitted under the inverse of the same condition further down reads from that queue.
        ImportQueue<ImportBillData> validaOutQueue =
            (!this.importContext.isSerialModel() && (!this.importContext.isNeedRelationInStoreForMEMS()))
                ? getWaitInStoreQueue() : getTempStoreQueue();
        DataValidateManager dataValidateManager =
            new DataValidateManager(this, validaOutQueue, validateWorkerMaxThread);
        // This can block, because startInstoreDispatcher acquires a semaphore permit before it
        // returns.
        InstoreDispatcher instoreDispatcher = startInstoreDispatcher();
        TimeRemainingAnalyser timeRemainingAnalyser = new TimeRemainingAnalyser(this);
        workers.put(progresser.getName(), progresser);
        workers.put(dataValidateManager.getName(), dataValidateManager);
        workers.put(instoreDispatcher.getName(), instoreDispatcher);
        workers.put(timeRemainingAnalyser.getName(), timeRemainingAnalyser);

        // getMonitor() and the Parser lookup return whatever was registered under those names. If
        // either was not registered, null is passed to submit.
        pool.submit(getMonitor());
        pool.submit(progresser);
        pool.submit(workers.get(Parser.class.getSimpleName()));
        pool.submit(dataValidateManager);
        pool.submit(instoreDispatcher);
        pool.submit(timeRemainingAnalyser);
        if (this.importContext.isSerialModel() || this.importContext.isNeedRelationInStoreForMEMS()) {
            TempStoreDispatcher storeDispatcher = new TempStoreDispatcher(this);
            pool.submit(storeDispatcher);
            workers.put(storeDispatcher.getName(), storeDispatcher);
        }

        log.info("ImportStart_started.");
        // The start thread blocks here until another thread calls notify on syncLock.
        synchronized (this.syncLock) {
            this.syncLock.wait();
        }

        // 被唤醒后，存在未成功的数据则生成报告
        if (this.importContext.isSerialModel()
                && this.importContext.getSuccessedValidateBillCount().get() < this.importContext.getTotalBillCount()) {
            end(true);
        } else if (this.importContext.getSuccessedBillCount().get() < this.importContext.getTotalBillCount()) {
            end(true);
        } else {
            end(false);
        }
    }

    /**
     * With a report, the file is left for the Reporter, which deletes it in its own finally block;
     * without one, it is deleted here. The Reporter is submitted before the pool is closed, and
     * isStoped is set in both cases.
     */
    public void end(boolean needReport) {
        if (needReport) {
            Reporter reporter = new Reporter(this);
            workers.put(reporter.getName(), reporter);
            pool.submit(reporter);
        } else {
            try {
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable e) {
                log.error(e);
            }
        }
        this.isStoped = true;
        pool.close();
        log.info("ImportStart_normally_finished!");
    }

    /**
     * 更改一些后续可能需要的标记
     *
     * @throws Exception
     */
    private void initImportStatus() throws Exception {
        // 缓存标识任务状态信息
        IHRAppCache cache = HRAppCache.get("hies");
        // The task-status cache entry is keyed by the task id, the IMPORT key type and "status",
        // and is set to "run".
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "run");
        // The terminator is submitted here, before any of the pipeline workers in start().
        Terminator terminator = new Terminator(this);
        pool.submit(terminator);
        workers.put(terminator.getName(), terminator);
    }

    public void writeRowErrorLog(ImportRowErrorLog errorLog) {
        getImportContext().getImportLog().writeRowLog(errorLog);
    }

    /**
     * 记录系统错误日志，最多保留少量条数
     *
     * @param e
     */
    public synchronized void writeErrorLog(Throwable e) {
        try {
            /**
             * 如果用户终止，不记录后续的错误
             */
            boolean userHasTerminator = importContext.isUserHasTerminator();
            if (userHasTerminator) {
                return;
            }
            List<String> errorLogs = getImportContext().getImportLog().getErrorLogs();
            if (errorLogs.size() > 5) {
                return;
            }
            String errorLog = HIESUtil.formatException(e);
            getImportContext().getImportLog().getErrorLogs().add(errorLog);
        } catch (Throwable e1) {
            log.error("ImportStart_writeErrorLog.", e1);
        }
    }

    public Monitor getMonitor() {
        // Returns null when no worker is registered under Monitor's simple class name.
        return (Monitor)workers.get(Monitor.class.getSimpleName());
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public void setPaserQueue(ImportQueue<ImportBillData> paserQueue) {
        this.paserQueue = paserQueue;
    }

    public ImportQueue<ImportBillData> getTempStoreQueue() {
        return tempStoreQueue;
    }

    public void setTempStoreQueue(ImportQueue<ImportBillData> tempStoreQueue) {
        this.tempStoreQueue = tempStoreQueue;
    }

    public ImportQueue<ImportBillData> getWaitInStoreQueue() {
        return waitInStoreQueue;
    }

    public void setWaitInStoreQueue(ImportQueue<ImportBillData> waitInStoreQueue) {
        this.waitInStoreQueue = waitInStoreQueue;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean stoped) {
        isStoped = stoped;
    }

    /**
     * Gives plugins the chance to adjust the context through afterInitContext. It then stores a
     * map of the resulting settings in the monitor trace's other map under
     * afterInitContextEventParams. This calls getMonitor(), so a Monitor must be registered before
     * start().
     */
    private void fireSetImportContextEvent() {
        ImportContextArgsDto dto = new ImportContextArgsDto(importContext);
        dto.setImportContext(importContext);
        HRImpPluginEngine.fireImptPluginEvent(this, "afterInitContext", dto);

        // 将插件事件后的上下文参数记录到监控轨迹中
        ConcurrentHashMap<String, Object> other = getMonitor().getImportTrace().getOther();
        // The map holds the values and references read at this moment; later changes to primitive
        // settings are not reflected in it.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("entityIdToUniqueValMap", importContext.getEntityIdToUniqueValMap());
        map.put("multiEntityDbTranSeq", importContext.getMultiEntityDbTranSeq());
        map.put("excludeMultiEntityDbTran", importContext.getExcludeMultiEntityDbTran());
        map.put("callopStandExpense", importContext.getExtOption().get("callopStandExpense"));
        map.put("disableRepeatDataValidator", importContext.getExtOption().get("disableRepeatDataValidator"));
        map.put("enableBatchMultiCallOp", importContext.isEnableBatchMultiCallOp());
        map.put("enableSequenceInstore", importContext.isEnableSequenceInstore());
        map.put("enableRowStatistics", importContext.isEnableRowStatistics());
        map.put("customInstoreParam", importContext.getCustomInstoreParam());
        other.put("afterInitContextEventParams", map);
    }

    private InstoreDispatcher startInstoreDispatcher() throws InterruptedException {
        // Without a custom instore parameter, the standard dispatcher uses the suggested thread
        // count. A custom one uses one thread when isSync() is true, otherwise the suggested
        // count.
        int opWorkerMaxThread = DataFlowSuggester.getWorkerMaxThread(this);
        CustomInstoreParam customInstoreParam = this.importContext.getCustomInstoreParam();
        InstoreDispatcher instoreDispatcher = null;
        if (customInstoreParam == null) {
            instoreDispatcher = new InstoreDispatcher(this, opWorkerMaxThread);
        } else {
            instoreDispatcher = new CustomInstoreDispatcher(this, customInstoreParam.isSync() ? 1 : opWorkerMaxThread);
        }
        // This takes a permit from the dispatcher's semaphore on the start thread and blocks until
        // one is available.
        instoreDispatcher.getEntityBlankDynamicObjectSemaphore().acquire();
        return instoreDispatcher;
    }

    public InstoreDispatcher getInstoreDispatcher() {
        // This uses the same null test on customInstoreParam as startInstoreDispatcher, so the key
        // chosen is the simple name of the class that was created there.
        String instoreDispatcherName = this.importContext.getCustomInstoreParam() != null
            ? CustomInstoreDispatcher.class.getSimpleName() : InstoreDispatcher.class.getSimpleName();
        InstoreDispatcher instoreDispatcher = (InstoreDispatcher)getWorkers().get(instoreDispatcherName);
        return instoreDispatcher;
    }
}
