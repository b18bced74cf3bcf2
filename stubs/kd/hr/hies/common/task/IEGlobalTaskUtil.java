/*
 * Stand-in for the host platform: the task centre's record of an import/export task that went to the background.
 * The record is kept in the "hies" app cache under the task's "ball" entry (MethodUtil.getTaskCachePath), the entry
 * the start page checks before creating one: {id, type, name, clickClassName, parentPageId, progress, params};
 * parentPageId is the page the given view was opened from (null for a top page).
 */
package kd.hr.hies.common.task;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public class IEGlobalTaskUtil {

    /** Records a background task: what it is, the page it came from and the class that handles a click on it. */
    public static void createNewGlobalTask(String type, IFormView view, String taskId, String name,
                                           String clickClassName, Map<String, Object> params) {
        JSONObject task = new JSONObject();
        task.put("id", taskId);
        task.put("type", type);
        task.put("name", name);
        task.put("clickClassName", clickClassName);
        task.put("parentPageId", view == null || view.getParentView() == null ? null : view.getParentView().getPageId());
        task.put("progress", 0);
        task.put("params", params);
        synchronized (IEGlobalTaskUtil.class) {
            HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskId, type, "ball"), task);
        }
    }

    /** Sets the progress (0-100) of a recorded background task; a task not recorded is left alone. */
    public static void feedbackProgress(String taskId, int progress, String type) {
        IHRAppCache cache = HRAppCache.get("hies");
        String key = MethodUtil.getTaskCachePath(taskId, type, "ball");
        synchronized (IEGlobalTaskUtil.class) {
            JSONObject task = cache.get(key, JSONObject.class);
            if (task != null) {
                task.put("progress", progress);
                cache.put(key, task);
            }
        }
    }
}
