/*
 * Polls every two seconds for a stop request stored as "stop" under the task's status path in the
 * hies application cache. On seeing it, it flags the import stopped, which also ends the Monitor
 * and Progresser loops that check isStoped. It then marks the termination as user-initiated, ends
 * its own loop and interrupts the main thread.
 */
package kd.hr.impt.core.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.end.Reporter;
import kd.hr.impt.core.init.ImportStart;

/**
 * 终止器 监听缓存中的终止信号，向导入相关得各个线程发送终止指令
 */
@ExcludeFromJacocoGeneratedReport
public class Terminator extends ImportWorker {

    private static Log log = LogFactory.getLog(Reporter.class);

    public Terminator(ImportStart importStart) {
        super(Terminator.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        while (!importStart.isStoped() && !this.isEnd) {
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
                IHRAppCache cache = HRAppCache.get("hies");
                String status = (String) cache.get(MethodUtil.getTaskCachePath(
                    String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "status"),
                    String.class);
                // The stop flag and the user-termination mark are set before the main thread is
                // interrupted, so both are already in place when that thread wakes.
                if ("stop".equals(status)) {
                    importStart.setStoped(true);
                    this.isEnd = true;
                    importStart.getImportContext().setUserHasTerminator(true);
                    interruptMainThread();
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }
        end();
        return null;
    }

}
