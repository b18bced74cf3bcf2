/*
 * Runs long imports from the start page to check the stop button, moving the import to the
 * background, the task centre link and recovery of a task left waiting. Each test reads the task's
 * record from the in-memory store by the task id the page caches. The offline switch set by the
 * recovery test is cleared after every test so that later imports run at once.
 */
package kd.hr.impt.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import example.ExampleStore;
import example.ImportJob;
import example.TaskJob;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.schedule.form.TaskCenter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;

/** Stopping, the background and recovery through the import start page and the task centre, as the host example runs them. */
public class ImportTaskPageTest {

    @Before
    public void loadExampleInput() throws Exception {
        MemoryStore.clear();
        ExampleStore.load("example/input/import.json");
    }

    @After
    public void onlineAgain() {
        // The offline switch is a system property that would otherwise leave tasks waiting in
        // later tests.
        System.clearProperty("hies.debugOffLineTask");
    }

    @Test
    public void stopEndsTheRunningImportAsTerminated() throws Exception {
        FormView page = TaskJob.start(TaskJob.workbook(TaskJob.BILLS));
        TaskJob.awaitRunning(page);

        page.click("btnstop");

        assertEquals("terminator", ImportJob.awaitEnd(page));
        DynamicObject task = task(page.getPageCache().get("import_taskPKid"));
        assertEquals("TERMINATED", task.getString("status"));
        int saved = MemoryStore.rows("lc_importtest1").size();
        // The stop must land mid-run: some bills saved, but not all of them.
        assertTrue(saved > 0 && saved < TaskJob.BILLS);
        assertEquals(saved, task.getInt("sucamount"));
        assertEquals(String.valueOf(saved), label(page, "lblsuccesscount1"));
        // Bills not saved by the stop show as terminated, that is the task's total minus the saved
        // count.
        assertEquals(String.valueOf(task.getInt("totalamount") - saved), label(page, "lblterminatorcount"));
    }

    @Test
    public void backgroundImportGoesOnAndTheTaskCentreOpensTheUsersTasks() throws Exception {
        FormView mainPage = TaskJob.openMainPage();
        ListView listPage = TaskJob.openList(mainPage, "lc_importtest1");
        // A task created by user 99 is stored so that the task centre's creator filter has a row
        // to leave out.
        DynamicObject other = new DynamicObject(EntityMetadataCache.getDataEntityType("hies_taskinfo"));
        other.set("id", 1L);
        other.set("creator", 99L);
        MemoryStore.save(other);
        FormView page = TaskJob.start(TaskJob.workbook(1000), listPage);
        String taskId = page.getPageCache().get("import_taskPKid");

        page.click("btnbackground");
        // The background button first asks for confirmation. The page closes only after the Yes
        // answer.
        assertTrue(!page.isClosed());
        page.answerMessage(MessageBoxResult.Yes);
        assertTrue(page.isClosed());
        TaskJob.awaitTaskEnd(taskId);

        assertEquals("FINISHED", task(taskId).getString("status"));
        assertEquals(1000, MemoryStore.rows("lc_importtest1").size());
        // The progress ball kept in the app cache must reach 100 once the task finishes.
        JSONObject ball = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, "import", "ball"), JSONObject.class);
        assertEquals(100, ball.getIntValue("progress"));
        assertTrue(TaskCenter.click(mainPage, taskId, "import"));
        // While the business list is open, the task centre opens the task list under it.
        ListView list = (ListView) last(listPage);
        assertEquals("hies_taskinfo", list.getListEntity());
        assertEquals("creator", ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getFilter().getProperty());
        // The one row left is this test's task, which shows the creator filter excluded task 1.
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(taskId, list.getBillList().getRows().get(0).getPkValue().toString());
        listPage.close();
        assertTrue(TaskCenter.click(mainPage, taskId, "import"));
        // With the business list closed, the task list opens under the main page instead.
        assertEquals("hies_taskinfo", ((ListView) last(mainPage)).getListEntity());
    }

    private static FormView last(FormView page) {
        // The most recently opened child.
        return page.getChildren().get(page.getChildren().size() - 1);
    }

    @Test
    public void aWaitingTaskIsNoFailedStartAndRecoveryRunsIt() throws Exception {
        // Offline mode leaves the started task waiting and the page in the instore state.
        System.setProperty("hies.debugOffLineTask", "true");
        FormView page = TaskJob.start(TaskJob.workbook(3));
        String taskId = page.getPageCache().get("import_taskPKid");
        assertEquals("instore", page.getPageCache().get("currentStatus"));
        assertEquals("waiting", task(taskId).getString("schedulestatus"));

        // The recovery service takes the task id and returns it in a successful Result.
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", "hies",
            "IImportService", "recoveryTask", new Object[] {Long.valueOf(taskId)});

        assertTrue(result.isSuccess());
        assertEquals(Long.valueOf(taskId), result.getData());
        assertEquals("finished", ImportJob.awaitEnd(page));
        assertEquals("3", label(page, "lblsuccesscount1"));
        assertEquals(3, MemoryStore.rows("lc_importtest1").size());
        // Recovery turns the waiting schedule status into started and runs the import to its end.
        assertEquals("started", task(taskId).getString("schedulestatus"));
    }

    private static DynamicObject task(String taskId) {
        return MemoryStore.load("hies_taskinfo", Long.valueOf(taskId));
    }

    private static String label(FormView page, String key) {
        return ((Label) page.getControl(key)).getText();
    }
}
