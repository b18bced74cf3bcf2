/*
 * Stand-in for the host platform: keeps import task records in the store entity hies_taskinfo (fields used: id,
 * reqparam, oprtype, creator, createtime, schedulestatus, status, stime) and signals a stop through the task's
 * status entry in the "hies" app cache, which the engine's Terminator polls.
 */
package kd.hr.hies.business;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public class TaskService {

    static final String ENTITY = "hies_taskinfo";

    /** Task statuses after which a stop request has no effect. */
    private static final String CANNOT_STOP = "canotstop";
    private static final String FINISHED = "finished";

    /** Creates the task record of a new import, with its request parameters as JSON, and returns its id. */
    public static synchronized long saveTaskParams(Map<String, Object> params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long id = ID.genLongId();
        task.set("id", id);
        task.set("reqparam", JSONObject.toJSONString(params));
        task.set("oprtype", params.get("oprtype"));
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        MemoryStore.save(task);
        return id;
    }

    /** The task record (with its request parameters in "reqparam"), or null when there is none. */
    public static DynamicObject getSomeAttrsById(Long taskId) {
        return MemoryStore.load(ENTITY, taskId);
    }

    /** Sets how the task stands with the dispatcher ("waiting", "started", ...). */
    public static synchronized void updateTaskScheduleStatus(long taskId, String scheduleStatus) {
        DynamicObject task = MemoryStore.load(ENTITY, taskId);
        if (task != null) {
            task.set("schedulestatus", scheduleStatus);
            MemoryStore.save(task);
        }
    }

    /** Marks the task as running (status "AFOOT") from now on. */
    public static synchronized void updateTaskAFOOTStatus(Long taskId) {
        DynamicObject task = MemoryStore.load(ENTITY, taskId);
        if (task != null) {
            task.set("status", "AFOOT");
            task.set("stime", new Date());
            MemoryStore.save(task);
        }
    }

    /**
     * Asks a running task to stop: sets its cache status to "stop". Returns false, changing nothing, when there is
     * no task id or the task can no longer be stopped ("canotstop") or has finished.
     */
    public static boolean terminatorTask(String taskId, String type) {
        if (taskId == null || taskId.trim().isEmpty()) {
            return false;
        }
        IHRAppCache cache = HRAppCache.get("hies");
        String key = MethodUtil.getTaskCachePath(taskId, type, "status");
        synchronized (TaskService.class) {
            String status = cache.get(key, String.class);
            if (CANNOT_STOP.equals(status) || FINISHED.equals(status)) {
                return false;
            }
            cache.put(key, "stop");
        }
        return true;
    }
}
