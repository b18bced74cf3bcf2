/* Stand-in for the host platform: the outcome of a finished task, stored by name in hies_taskinfo.result. */
package kd.hr.hies.common.enu;

public enum TaskResult {
    SUCCESS,
    FAIL
}
