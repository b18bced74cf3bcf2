/*
 * Stand-in for the host platform: writes an import task's figures and logs to its hies_taskinfo record, formats a
 * task's duration and opens the task list.
 */
package kd.hr.hies.business;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.TaskInfo;

public class TaskInfoHelper {

    /** Writes the task info's set (non-null) fields to the task record with its id; nothing when there is none. */
    public static void doUpdate(TaskInfo info) {
        synchronized (TaskService.class) {
            DynamicObject task = MemoryStore.load(TaskService.ENTITY, info.getId());
            if (task == null) {
                return;
            }
            setIfPresent(task, "status", info.getStatus() == null ? null : info.getStatus().name());
            setIfPresent(task, "result", info.getResult() == null ? null : info.getResult().name());
            setIfPresent(task, "totalamount", info.getTotalamount());
            setIfPresent(task, "sucamount", info.getSucamount());
            setIfPresent(task, "failamount", info.getFailamount());
            setIfPresent(task, "progress", info.getProgress());
            setIfPresent(task, "totalcost", info.getTotalcost());
            setIfPresent(task, "etime", info.getEtime());
            setIfPresent(task, "inttime", info.getInttime());
            setIfPresent(task, "alldatafileurl", info.getAlldatafileurl());
            setIfPresent(task, "errdatafileurl", info.getErrdatafileurl());
            setIfPresent(task, "datavalidlog", info.getDatavalidlog());
            setIfPresent(task, "systemerrlog", info.getSystemerrlog());
            setIfPresent(task, "performancelog", info.getPerformancelog());
            setIfPresent(task, "pluginrunlog", info.getPluginrunlog());
            setIfPresent(task, "extparam", info.getExtparam());
            MemoryStore.save(task);
        }
    }

    private static void setIfPresent(DynamicObject task, String field, Object value) {
        if (value != null) {
            task.set(field, value);
        }
    }

    /** The time between two instants in whole hours, minutes and seconds, e.g. "1分5秒" (milliseconds dropped). */
    public static String costTimeIgnoreMs(long end, long start) {
        long seconds = Math.max(0L, end - start) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(ResManager.loadKDString("小时", "TaskInfoHelper_0", "hrmp-hies-business"));
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append(ResManager.loadKDString("分", "TaskInfoHelper_1", "hrmp-hies-business"));
        }
        text.append(seconds % 60).append(ResManager.loadKDString("秒", "TaskInfoHelper_2", "hrmp-hies-business"));
        return text.toString();
    }

    /** Opens the task list (hies_taskinfo) with the current user's tasks of the given kind. */
    public static void showHistory(IFormView view, String oprType) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(TaskService.ENTITY);
        ListFilterParameter filter = new ListFilterParameter();
        QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and(new QFilter("oprtype", "=", oprType));
        filter.setFilter(qFilter);
        showParameter.setListFilterParameter(filter);
        showParameter.setCustomParam("oprtype", oprType);
        view.showForm(showParameter);
    }
}
