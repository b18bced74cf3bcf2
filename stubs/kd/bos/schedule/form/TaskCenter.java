/*
 * Stand-in for the host platform: the task centre of the main page. It shows the background tasks that
 * IEGlobalTaskUtil recorded in the "hies" app cache; a click on one creates the task's click class by name,
 * gives it the main page and the task's JobFormInfo (the page the task came from) and calls its click.
 */
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public class TaskCenter {

    /** The user clicks the background task of this id and type on the main page; false when none is recorded. */
    public static boolean click(IFormView mainView, String taskId, String type) throws ReflectiveOperationException {
        JSONObject task = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, type, "ball"), JSONObject.class);
        if (task == null) {
            return false;
        }
        AbstractTaskClick handler = (AbstractTaskClick) Class.forName(task.getString("clickClassName"))
                .getDeclaredConstructor().newInstance();
        JobFormInfo info = new JobFormInfo();
        info.setParentPageId(task.getString("parentPageId"));
        handler.setMainView(mainView);
        handler.setJobFormInfo(info);
        handler.click(new ClickEventArgs(mainView));
        return true;
    }
}
