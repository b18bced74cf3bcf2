/*
 * Runs one sheet's move from temp storage into the output queue as a child task of the dispatcher.
 * It raises the shared child-thread counter, copies the request trace id from the import context
 * and hands the work to the dispatcher's AlgoManager. A failure is logged and written to the
 * import error log instead of being thrown. The finally block records the elapsed time, lowers the
 * counter and releases one permit of the dispatcher's child semaphore.
 */
package kd.hr.impt.core.tempstore;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.init.ImportStart;

/**
 *
 * @Desc : 将暂存到oa的数据转存到生产队列
 */
public class PutTempDataToOutQueueTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(PutTempDataToOutQueueTask.class);

    private ImportStart importStart;

    private AtomicInteger childThreadMonitor;

    private String sheet;

    private TempStoreDispatcher dispatcher;

    public PutTempDataToOutQueueTask(String sheet, ImportStart importStart , TempStoreDispatcher dispatcher,AtomicInteger childThreadMonitor){
        this.childThreadMonitor = childThreadMonitor;
        this.importStart = importStart;
        this.dispatcher = dispatcher;
        this.sheet = sheet;
    }  

    @Override
    public Object call() throws Exception {
        childThreadMonitor.getAndIncrement();
        long start  = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info("PutTempDataToOutQueueTask_started.");
        try {
            dispatcher.getAlgoManager().putToOutQueue(sheet,dispatcher);
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
        } finally {
            long end = (System.currentTimeMillis() - start);
            importStart.getMonitor().addExpenseStatistics(PutTempDataToOutQueueTask.class.getSimpleName(), end, false);
            childThreadMonitor.getAndDecrement();
            // This sits in finally, so the permit comes back even when putToOutQueue throws.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }
}
