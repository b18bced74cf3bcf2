/*
 * Service entry for external callers that passes new-task submission and task recovery straight to
 * the ImportTaskDispatcher singleton and returns its Result unchanged.
 */
package kd.hr.impt.mservice;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.dto.Result;
import kd.hr.impt.core.init.ImportTaskDispatcher;
import kd.hr.impt.mservice.api.IImportService;

/**
 * 外部接口实现
 *
 */
public class ImportServiceImpl implements IImportService {
	private static Log log = LogFactory.getLog(ImportServiceImpl.class);

	@Override
	public Result submitNewTask(Map<String, Object> params) {
		return ImportTaskDispatcher.getInstance().receivedNewTask(params);
	}

	@Override
	public Result recoveryTask(Long taskPkid) {
		return ImportTaskDispatcher.getInstance().recoveryTask(taskPkid);
	}
}
