/* Stand-in for the host platform: the end state of a task, stored by name in hies_taskinfo.status. */
package kd.hr.hies.common.enu;

public enum TaskState {
    FINISHED,
    TERMINATED
}
