/*
 * Runs one stage of a queue pipeline. call drains up to 1000 items at a time from inQueue and
 * pushes them to outQueue until the import is stopped or a FinishedDataPackage marker arrives. end
 * then waits for pool tasks, sends a fresh marker downstream and closes the pool.
 * submitWithTimeOut takes one semaphore permit per task, and the waits in end and
 * waiteChildFinished succeed only once all workerMaxThread permits are free again. Failures are
 * logged to the import's error log, and timeouts interrupt the thread that constructed the worker.
 */
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.FinishedDataPackage;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

/**
 * 导入工作线程
 */
public class ImportWorker implements Callable<Object> {

    private static Log log = LogFactory.getLog(ImportWorker.class);

    /**
     * 工作线程名称,标记用
     */
    protected String name;
    /**
     * 导入核心流程实体
     */
    protected ImportStart importStart;
    /**
     * 父run 线程
     */
    private Thread parentThread;
    /**
     * 输入队列
     */
    protected ImportQueue<ImportBillData> inQueue;
    /**
     * 输出队列
     */
    protected ImportQueue<ImportBillData> outQueue;
    /**
     * 导入工作线程池
     */
    protected ThreadPool pool;
    /**
     * 导入运行结束标识
     */
    protected boolean isEnd = false;

    /**
     * 子线程计数
     */
    protected AtomicInteger childThreadMonitor = new AtomicInteger(0);

    /**
     * 终止前等待线程池是否有线程还在执行
     */
    protected Semaphore childThreadSemaphore;

    public ImportWorker(String name,
                        ImportStart importStart,
                        ImportQueue<ImportBillData> inQueue,
                        ImportQueue<ImportBillData> outQueue,
                        int workerMaxThread) {
        this.name = name;
        this.importStart = importStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        // The constructing thread is recorded here, because interruptMainThread later interrupts
        // exactly this thread.
        parentThread = Thread.currentThread();
        // With workerMaxThread of 0 or less, pool and semaphore stay null, so end and
        // waiteChildFinished skip their waits.
        if(workerMaxThread > 0){
            pool = ThreadPools.newCachedThreadPool( this.name + RequestContext.get().getTraceId() , 1 , workerMaxThread);
            // The permit count equals the pool limit, so at most workerMaxThread submitted tasks
            // can hold a permit at once.
            childThreadSemaphore = new Semaphore(workerMaxThread);
        }
    }

    /**
     * This constructor leaves the queues, pool and semaphore null, so end neither waits nor sends
     * a marker.
     */
    public ImportWorker(String name,ImportStart importStart){
        this.name = name;
        this.importStart = importStart;
        parentThread = Thread.currentThread();
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public ThreadPool getPool() {
        return pool;
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public Thread getParentThread() {
        return parentThread;
    }

    public String getName() {
        return name;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        // Copies the import's request trace onto this pool thread, so that its log lines share the
        // trace.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        // isEnd is set by getBatchData when the marker arrives, or by end.
        while (!importStart.isStoped() && !isEnd ){
            try {
                List<ImportBillData> tempBilldatas = getBatchData(1000);
                putToOutQueue(tempBilldatas);
            } catch (Throwable e) {
                log.error("",e);
            }

        }
        importStart.getMonitor().addExpenseStatistics(getName(),System.currentTimeMillis()-start,true);
        end();
        return null;
    }

    protected void end() {
        end(MCConfigConstant.getWorkerMaxThread());
    }

    protected void  end(int workerMaxThread) {
        // isEnd is set first, so that getBatchData stops draining input while the wait below runs.
        isEnd = true;
        if(childThreadSemaphore != null){// 等待线程池内任务完成
            try {
                // All permits can be taken only when no task holds one. For example, with 8
                // permits and 2 running tasks, this blocks until both are released. The argument
                // must equal the constructor's workerMaxThread, or the full count is never reached
                // within 20 minutes.
                boolean result = childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);//等待20分钟
                if(!result){
                    throw new KDException( new ErrorCode( "901" , "waiteThreadPoolFinished_timeout."));
                }
                // The permits are returned at once so the semaphore is full again.
                childThreadSemaphore.release(workerMaxThread);
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                // After a timeout or interruption the run is halted, but the marker below is still
                // sent.
                interruptMainThread();
            }
        }
        if(outQueue != null) {
            final int count = 100;
            // Downstream getBatchData ends its worker when this marker is the last item it drains.
            putToOutQueue( new FinishedDataPackage(),count);// 给下游发送结束标识
        }
        if(pool != null){
            pool.close();
        }
        log.info(name.concat("_normally_finished!"));
    }

    public void waiteChildFinished() {
        waiteChildFinished(MCConfigConstant.getWorkerMaxThread());
    }

    /**
     * 等待线程池内所有任务完成
     */
    public void waiteChildFinished(int workerMaxThread){
        if(childThreadSemaphore != null){
            try {
                // This is the same all-permits wait as in end, without marking the worker
                // finished.
                boolean result = childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);//等待20分钟
                if(!result){
                    throw new KDException( new ErrorCode( "901" , "waiteThreadPoolFinished_timeout."));
                }else{
                    childThreadSemaphore.release(workerMaxThread);
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                interruptMainThread();
            }
        }
    }

    /**
     * 获取批量入队数据 未读取到数据sleep 1s
     */
    protected List<ImportBillData> getBatchData(final int size) {
        List<ImportBillData> tempBilldatas = new ArrayList<>(size);
        // Returns an empty list without touching the queue once the run is stopped or ended.
        if(importStart.isStoped() || isEnd){
            return tempBilldatas;
        }
        // drainTo does not block; it takes between 0 and size items.
        int count = inQueue.getQueue().drainTo(tempBilldatas, size);
        if(count == 0){
            try {
                // The one-second sleep keeps an empty queue from spinning the call loop. An
                // interrupt is only logged.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.error(e);
            }
            return tempBilldatas;
        }
        // Only the last drained item is checked for the marker, since end enqueues it after all
        // data. It is removed so it is not forwarded as data.
        if( tempBilldatas.get(tempBilldatas.size()-1) instanceof  FinishedDataPackage){// 当获取到最后一个结束标识了 结束上游工作
            tempBilldatas.remove( tempBilldatas.size()-1 );
            isEnd = true;
        }
        return tempBilldatas;
    }

    /**
     *  数据入队 阻塞调用 失败重试
     * @param dataList 数据集合
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToOutQueue(List<ImportBillData> dataList){
        for (ImportBillData data : dataList) {
            // Each item gets its own budget of 100 retries.
            final int count = 100;
            putToOutQueue(data,count);
        }
    }

    /**
     *  数据入队 阻塞调用 失败重试
     * @param data 数据
     * @param count 重试次数
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToOutQueue(ImportBillData data,int count){
        try {
            // Each attempt waits 10 seconds. Starting from count 100, attempts run at counts 100
            // down to 0, which is 101 attempts or about 1010 seconds, before count 0 raises error
            // 906.
            final boolean result = outQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                importStart.getMonitor().addQueueStatistics(outQueue.getName(), 0, -1);
                if (count < 10) {
                    // Once fewer than 10 retries remain, a timeout is also counted under name +
                    // "_timeOut".
                    importStart.getMonitor().addQueueStatistics(name + "_timeOut", 1, null);
                }
                if (count < 1) {
                    throw new KDBizException(new ErrorCode("906", name + "'s outQueue has full.and no retry times"));
                }
                // When the run is stopped, the item is dropped without retrying and without an
                // error.
                if (!importStart.isStoped()) {
                    count--;
                    // Each retry adds a stack frame. Its 906 error is caught inside that nested
                    // call, so outer frames return normally.
                    putToOutQueue(data,count);
                }
            } else {
                importStart.getMonitor().addQueueStatistics(outQueue.getName(), 1, outQueue.getQueue().size());
            }
        } catch (KDBizException e) {
            log.error(e);
            // Only error 906 becomes a row error for the item's sheet and row range. Other
            // business errors are only logged.
            if ("906".equalsIgnoreCase(e.getErrorCode().getCode())) {
                ImportRowErrorLog log = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), e.getErrorCode().getMessage(), importStart.getImportContext().getImportLog());
                importStart.writeRowErrorLog(log);
            }
        } catch (Throwable e) {
            log.error(e);
            this.getImportStart().writeErrorLog(e);
        }
    }

    /**
     *  数据入队 阻塞调用 失败重试
     * @param dataList 数据集合
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToInQueue(List<ImportBillData> dataList){
        for (ImportBillData data : dataList) {
            putToInQueue(data);
        }
    }

    /**
     *  数据入队 阻塞调用 失败重试
     * @param data 数据
     */
    @ExcludeFromJacocoGeneratedReport
    protected void putToInQueue(ImportBillData data){
        try {
            // Unlike putToOutQueue, this has no retry cap: it recurses every 10 seconds until the
            // offer succeeds or the run stops.
            final boolean result = inQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result){
                importStart.getMonitor().addQueueStatistics(inQueue.getName(),0,-1);
                if(!importStart.isStoped()){
                    putToInQueue(data);
                }
            }else {
                importStart.getMonitor().addQueueStatistics(inQueue.getName(),1,inQueue.getQueue().size());
            }
        }catch (Throwable e){
            log.error(e);
            this.getImportStart().writeErrorLog(e);
        }
    }

    /**
     *  中断主线程，未被用户终止时标记为系统终止
     */
    @ExcludeFromJacocoGeneratedReport
    protected synchronized void interruptMainThread(){
        // The flag on importStart ensures the parent thread is interrupted only once. The
        // synchronization is on this worker only.
        if(!importStart.isMainThreadInterrupt()){
            log.info( getClass().getSimpleName() + "trigger_interruptThread.");
            // A user-initiated stop keeps its user flag; otherwise the stop is marked as
            // system-initiated.
            if(!importStart.getImportContext().isUserHasTerminator()){
                importStart.getImportContext().setSysTerminator(true);
            }

            getParentThread().interrupt();
            importStart.setMainThreadInterrupt(true);
        }
    }

    /**
     * 提交任务到工作线程池，等待空闲线程超时时间 20 分钟
     * @param task 任务
     */
    protected void submitWithTimeOut(Callable<Object> task) {
        try {
            long start = System.currentTimeMillis();
            // Each task takes one permit, waiting up to 20 minutes for a free slot. Time spent
            // waiting is recorded.
            if(!childThreadSemaphore.tryAcquire(20, TimeUnit.MINUTES)){
                throw new KDException(new ErrorCode( "900" , "waiteHasFreePoolThread_timeout."));
            }
            importStart.getMonitor().addExpenseStatistics(getName() + "_submitWithTimeOut",System.currentTimeMillis()-start,false);
            pool.submit(task);
        } catch (Throwable e) {
            // On timeout or failure the task is not submitted, and the whole run is halted.
            importStart.writeErrorLog(e);
            interruptMainThread();
        }
    }
}
