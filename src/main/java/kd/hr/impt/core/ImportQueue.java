/*
 * Wraps a LinkedBlockingQueue with a name and a link to the import run, so that every enqueue
 * attempt is reported to the run's monitor. A successful offer is recorded with count 1 and the
 * queue size after insertion, and a rejected offer with count 0 and size -1. Both put methods
 * report failure by returning false instead of throwing.
 */
package kd.hr.impt.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;

/**
 * 导入队列
 * @param <T>
 */
public class ImportQueue<T> {

    private static Log log = LogFactory.getLog(ImportQueue.class);
    /**
     * 队列标识
     */
    private String name;
    /**
     * 数据队列
     */
    private LinkedBlockingQueue<T> queue;
    /**
     * 导入核心流程实体
     */
    private ImportStart importStart;

    public ImportQueue(String name, LinkedBlockingQueue<T> queue,ImportStart importStart) {
        this.name = name;
        this.queue = queue;
        this.importStart = importStart;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedBlockingQueue<T> getQueue() {
        return queue;
    }

    public void setQueue(LinkedBlockingQueue<T> queue) {
        this.queue = queue;
    }

    // 数据入队一次（10s超时）
    @ExcludeFromJacocoGeneratedReport
    public boolean putOnceWithTimeOut(ImportBillData data){
        try{
            // The cast to T is unchecked. This waits up to 10 seconds for free space, then returns
            // false rather than blocking further.
            boolean result = queue.offer((T) data, 10l, TimeUnit.SECONDS);
            if(!result){
                importStart.getMonitor().addQueueStatistics(name,0,-1);
            }else {
                importStart.getMonitor().addQueueStatistics(name,1,queue.size());
            }
            return result;
        }catch (Throwable e){
            log.error(e);
            return false;
        }
    }

    // 入队一次
    @ExcludeFromJacocoGeneratedReport
    public boolean putOnce(ImportBillData data){
        try{
            // This call does not wait: on a full queue it returns false at once.
            boolean result = queue.offer((T) data);
            if(!result){
                importStart.getMonitor().addQueueStatistics(name,0,-1);
            }else {
                importStart.getMonitor().addQueueStatistics(name,1,queue.size());
            }
            return result;
        }catch (Throwable e){
            log.error(e);
            return false;
        }
    }

}
