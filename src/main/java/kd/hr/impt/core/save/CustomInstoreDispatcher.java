/*
 * Dispatches queued import bills to save tasks on worker threads. The custom instore parameters
 * can switch on a sync semaphore and a group semaphore, each with one permit. It first initialises
 * entity sheets, operate options, blank objects and combo items. It then loops, taking whatever is
 * queued as one batch and submitting it as a CustomCallSingleOperationTask, until the import stops
 * or the dispatcher ends. It records its total running time in the monitor.
 */
package kd.hr.impt.core.save;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.core.init.ImportStart;

@ExcludeFromJacocoGeneratedReport
public class CustomInstoreDispatcher extends InstoreDispatcher{
    private static Log log = LogFactory.getLog(CustomInstoreDispatcher.class);
    private CustomInstoreParam customInstoreParam;

    private Semaphore syncSemaphore;
    private Semaphore groupSemaphore;

    public CustomInstoreDispatcher(ImportStart importStart, int workerMaxThread) {
        super(CustomInstoreDispatcher.class.getSimpleName(), importStart, workerMaxThread);
        this.customInstoreParam = importStart.getImportContext().getCustomInstoreParam();
        // Each semaphore exists only when its option is on, so the getters return null otherwise.
        if(this.customInstoreParam.isSync()){
            //同步发起
            syncSemaphore = new Semaphore(1);
        }
        if(this.customInstoreParam.isGroup()){
            //分组发起
            groupSemaphore = new Semaphore(1);
        }
    }

    public Semaphore getSyncSemaphore() {
        return syncSemaphore;
    }

    public Semaphore getGroupSemaphore() {
        return groupSemaphore;
    }

    @Override
	public Object call() {
        final long start = System.currentTimeMillis();
        // 1. 初始化
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        try {
            initEntitySheetMap();
            setOperateOption();
            waiteInitEntityBlankDynamicObject();
            //初始化所有的Item信息
            initComboItems();
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }
        // The loop repeats until the import is stopped or isEnd is set.
        while (!importStart.isStoped() && !this.isEnd) {
            try {
                suggester.runDataFlowSuggest();
                // When the suggested thread count does not exceed the running child tasks, the
                // loop waits 500 ms and checks again instead of taking data.
                if (suggester.getSuggestThreads() <= this.childThreadMonitor.get()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        log.error(e);
                    }
                    continue;
                }
                // The batch size is the queue size at this moment, so one batch takes everything
                // that is waiting.
                final List<ImportBillData> tempBilldatas = this.getBatchData(this.inQueue.getQueue().size());
                log.info(name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                if (tempBilldatas.size() == 0) {
                    continue;
                }
                // Each non-empty batch releases one group permit before its task is submitted.
                if(customInstoreParam.isGroup()){
                    //控制分组
                    groupSemaphore.release();
                }
                if (this.callopStartTime == null) {
                    this.callopStartTime = new Date();
                }
                // The form id is the main entity id of the first bill in the batch.
                final Callable<Object> task = new CustomCallSingleOperationTask(tempBilldatas, this.importStart, tempBilldatas.get(0).getMainEntityId(), this, this.childThreadMonitor, this.dataCanStopFlag);
                super.submitWithTimeOut(task);
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                this.interruptMainThread();
            }
        }
        // end() and the time statistics run once the loop exits.
        this.end();
        importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
        return null;
    }
}
