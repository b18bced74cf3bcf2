/*
 * Runs one batch save like CallSingleOperationTask, then, when the dispatcher uses synchronous
 * mode, releases one permit of the dispatcher's sync semaphore after the batch finishes.
 */
package kd.hr.impt.core.save;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;

public class CustomCallSingleOperationTask extends CallSingleOperationTask {

    private Semaphore syncSemaphore;

    public CustomCallSingleOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart, String formId, InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        super(tempBilldatas, importStart, formId, dispatcher, childThreadMonitor, dataCanStopFlag);
        // The dispatcher must be a CustomInstoreDispatcher; the semaphore is null unless its sync
        // option is set.
        syncSemaphore = ((CustomInstoreDispatcher) dispatcher).getSyncSemaphore();
    }

    @Override
    public Object call() {
        super.call();
        //执行完后释放同步标志
        if(syncSemaphore != null){
            syncSemaphore.release();
        }
        return null;
    }
}
