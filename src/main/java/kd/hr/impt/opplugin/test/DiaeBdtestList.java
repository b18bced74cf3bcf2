/*
 * List plugin for a performance-test page that holds up every export by ten seconds once the
 * export query has returned.
 */
package kd.hr.impt.opplugin.test;

import java.util.concurrent.TimeUnit;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 性能测试页面
 */
public class DiaeBdtestList extends HRDataBaseList {

    private static Log log = LogFactory.getLog(DiaeBdtestList.class);

    /**
     * 导出查询之后的处理，等待10秒
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        try {
            // Blocks the calling thread for the full ten seconds before the export goes on.
            TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException interruptedException) {
            // An interrupt ends the wait early; it is only logged, and the export continues.
            log.error(interruptedException);
        }
    }
}
