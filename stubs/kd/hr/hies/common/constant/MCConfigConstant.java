/*
 * Stand-in for the host platform: the import engine's settings, read from system properties on every call
 * (hies.taskDispatcherMaxThread, hies.workerMaxThread, hies.debugOffLineTask, hies.printMonitorLog).
 */
package kd.hr.hies.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

public class MCConfigConstant {

    private static final String TASK_DISPATCHER_MAX_THREAD = "hies.taskDispatcherMaxThread";
    private static final String WORKER_MAX_THREAD = "hies.workerMaxThread";
    private static final String DEBUG_OFFLINE_TASK = "hies.debugOffLineTask";
    private static final String PRINT_MONITOR_LOG = "hies.printMonitorLog";

    /** How many import tasks run at once (default 2). */
    public static int getTaskDispatcherMaxThread() {
        return Integer.getInteger(TASK_DISPATCHER_MAX_THREAD, 2);
    }

    /** How many child threads one import stage uses (default 4). */
    public static int getWorkerMaxThread() {
        return Integer.getInteger(WORKER_MAX_THREAD, 4);
    }

    /** True leaves new tasks waiting instead of running them (default false). */
    public static boolean debugOffLineTask() {
        return Boolean.parseBoolean(System.getProperty(DEBUG_OFFLINE_TASK, "false"));
    }

    /** "true" makes the monitor print its performance log every minute (default "false"). */
    public static String isPrintMonitorLog() {
        return System.getProperty(PRINT_MONITOR_LOG, "false");
    }

    /** All settings by name, for the log. */
    public static Map<String, Object> getAllConfigInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put(TASK_DISPATCHER_MAX_THREAD, getTaskDispatcherMaxThread());
        info.put(WORKER_MAX_THREAD, getWorkerMaxThread());
        info.put(DEBUG_OFFLINE_TASK, debugOffLineTask());
        info.put(PRINT_MONITOR_LOG, isPrintMonitorLog());
        return info;
    }
}
