/*
 * Declares import operations: submit a guided-import task from a map, or recover one by id.
 */
package kd.hr.impt.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

public interface IImportService {

    /**
     * 向导式导入提交任务
     */
    Result submitNewTask(Map<String, Object> obj);
    Result recoveryTask(Long taskId);
}
