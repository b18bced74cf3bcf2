/*
 * Checks three task-control rules against an in-memory store that is reloaded from example input
 * before each test. The Terminator stops the import only when the task status cache says stop, and
 * marks the stop as the user's. Tasks that fail on bad parameters still let a later import finish.
 * Recovering a task reruns it under the request context stored as JSON text in the task's
 * reqparam.
 */
package kd.hr.impt.core.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import example.ExampleStore;
import example.ImportJob;
import example.TaskJob;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.monitor.Terminator;
import kd.hr.impt.mservice.ImportServiceImpl;

/** The rules that stopping, the background and recovery rest on: the stop signal, the dispatcher's permits, the stored params of a recovery. */
public class ImportTaskRulesTest {

    @Before
    public void loadExampleInput() throws Exception {
        MemoryStore.clear();
        ExampleStore.load("example/input/import.json");
    }

    @Test
    public void terminatorStopsTheImportOnlyWhenTheTaskCacheSaysStop() throws Exception {
        ImportContext context = new ImportContext();
        context.setTaskPkId(42L);
        context.setRc(RequestContext.get());
        ImportStart start = new ImportStart(context);
        // The status is written under the cache path built from task id 42, the id set on the
        // context.
        String key = MethodUtil.getTaskCachePath("42", "import", "status");
        HRAppCache.get("hies").put(key, "run");
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<Object> terminator = thread.submit(() -> new Terminator(start).call());

        // A status of run for 2.5 seconds must leave the import running.
        Thread.sleep(2500);
        assertFalse(start.isStoped());
        HRAppCache.get("hies").put(key, "stop");
        // The five-second limit makes the test fail if the Terminator does not return soon after
        // the status turns to stop.
        terminator.get(5, TimeUnit.SECONDS);
        thread.shutdown();

        assertTrue(start.isStoped());
        assertTrue(context.isUserHasTerminator());
        assertFalse(context.isSysTerminator());
    }

    @Test
    public void failedTasksGiveTheirPermitsBack() throws Exception {
        // Each submission carries only a request context, yet the submission reports success.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> broken = new HashMap<>();
            broken.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
            assertTrue(new ImportServiceImpl().submitNewTask(broken).isSuccess());
        }

        FormView page = TaskJob.start(TaskJob.workbook(3));

        assertEquals("finished", ImportJob.awaitEnd(page));
        // Three stored rows show that the later import still finished after the three broken
        // tasks.
        assertEquals(3, MemoryStore.rows("lc_importtest1").size());
    }

    @Test
    public void recoveryRunsUnderTheRequestContextStoredAsText() throws Exception {
        // The property is set only while the task starts and is cleared in finally, so it does not
        // reach other tests.
        System.setProperty("hies.debugOffLineTask", "true");
        FormView page;
        try {
            page = TaskJob.start(TaskJob.workbook(3));
        } finally {
            System.clearProperty("hies.debugOffLineTask");
        }
        Long taskId = Long.valueOf(page.getPageCache().get("import_taskPKid"));
        DynamicObject task = MemoryStore.load("hies_taskinfo", taskId);
        JSONObject params = JSONObject.parseObject(task.getString("reqparam"));
        // The request context is JSON text nested inside the JSON of reqparam. It is parsed, given
        // a new traceId and written back as text.
        JSONObject rc = JSONObject.parseObject(params.getString("requestContext"));
        rc.put("traceId", "recovered-trace");
        params.put("requestContext", rc.toJSONString());
        task.set("reqparam", params.toJSONString());
        MemoryStore.save(task);

        Result result = new ImportServiceImpl().recoveryTask(taskId);

        assertTrue(result.isSuccess());
        assertEquals("finished", ImportJob.awaitEnd(page));
        task = MemoryStore.load("hies_taskinfo", taskId);
        assertEquals("FINISHED", task.getString("status"));
        // The changed traceId in the performance log shows that the recovery used the stored
        // context.
        assertTrue(task.getString("performancelog").contains("\"traceId\":\"recovered-trace\""));
    }
}
