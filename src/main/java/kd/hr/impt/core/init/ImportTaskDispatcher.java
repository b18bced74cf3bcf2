/*
 * A process-wide singleton that accepts import requests, stores or reloads their parameters, and
 * runs each as a BigExcelImportTask on a shared pool. A semaphore with as many permits as the
 * configured dispatcher thread count limits that pool. Submission waits up to five seconds for a
 * permit. When none frees up, a new task is marked waiting, a recovered task keeps its status, and
 * both calls return a failure Result with code 900. Permits are acquired here but never released
 * in this class; each task is handed this dispatcher, which exposes the semaphore, and the shared
 * child-thread counter.
 */
package kd.hr.impt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Result;

/**
 * 接收任务调用，用线程池限流，调度任务线程处理
 *
 */
@ExcludeFromJacocoGeneratedReport
public class ImportTaskDispatcher {
	private static final Log log = LogFactory.getLog(ImportTaskDispatcher.class);
	/**
	 * volatile is needed for the double-checked locking in getInstance, so that no thread sees a
	 * partly constructed instance.
	 */
	private static volatile ImportTaskDispatcher instance;
	/**
	 * 用其总揽监控子线程数
	 */
	protected AtomicInteger childThreadMonitor;
	/**
	 * 用其信号量临时控制子线程数量
	 */
	protected Semaphore childThreadSemaphore;
	/**
	 * Static but assigned in the private constructor, so the pool exists only after the first
	 * getInstance call.
	 */
	private static ThreadPool pool;

	/**
	 * The pool name includes the trace id of whichever request first triggers getInstance.
	 */
	private ImportTaskDispatcher() {
		/**
		 * 创建新线程，异步执行任务，注意子线程访问的资源和流程处理
		 */
		pool = ThreadPools.newCachedThreadPool(ImportTaskDispatcher.class.getSimpleName()+ RequestContext.get().getTraceId(), 0,
				MCConfigConstant.getTaskDispatcherMaxThread());
		childThreadMonitor = new AtomicInteger(0);
		// The permit count equals the pool's maximum thread count, so holding a permit means a
		// pool thread is available.
		childThreadSemaphore = new Semaphore(MCConfigConstant.getTaskDispatcherMaxThread());
		log.info("MCConfigConstant:" + JSONObject.toJSONString(MCConfigConstant.getAllConfigInfo()));
	}

	public static ImportTaskDispatcher getInstance() {
		if (instance == null) {
			synchronized (ImportTaskDispatcher.class) {
				if (instance == null) {
					instance = new ImportTaskDispatcher();
				}
			}
		}
		return instance;
	}

	public Semaphore getChildThreadSemaphore() {
		return childThreadSemaphore;
	}

	/**
	 * 监听接收新的任务
	 *
	 * @param params 任务参数
	 * @return
	 */
	public Result receivedNewTask(Map<String, Object> params) {
		Result result = new Result();
		// The parameters are saved before any submission attempt, so the returned data always
		// carries the task id, even when submission fails.
		long taskPKId = TaskService.saveTaskParams(params);
		result.setSuccess(true);
		result.setData(taskPKId);
		params.put("taskPkId", taskPKId);
		params.put("isRecoveryTask", false);
		BigExcelImportTask task = new BigExcelImportTask(params, this, childThreadMonitor);
		boolean ret;
		// In offline-debug mode the task is never submitted and always takes the waiting path
		// below.
		if (MCConfigConstant.debugOffLineTask()) {
			ret = false;
		} else {
			ret = submitWithTimeOut(task);
		}
		// A failed submission does not lose the task: it stays saved with status waiting, and the
		// caller gets success false, code 900 and the task id.
		if (!ret) {
			// 未能提交时任务置为等待状态
			TaskService.updateTaskScheduleStatus(taskPKId, "waiting");
			result.setSuccess(false);
			result.setCode("900");
			result.setMsg(ResManager.loadKDString("引入任务后台正在运行，完成后，可在监控中心查看进度。", "ImportTaskDispatcher_0",
					"hrmp-hies-import"));
		}
		return result;
	}

	/**
	 * Rebuilds params from the stored request JSON, marks it as a recovery and submits it.
	 */
	public Result recoveryTask(Long taskPkid) {
		DynamicObject dynamicObject = TaskService.getSomeAttrsById(taskPkid);
		String reqparam = dynamicObject.getString("reqparam");
		Map<String, Object> params = JSONObject.parseObject(reqparam, new TypeReference<Map<String, Object>>() {
		});
		params.put("taskPkId", taskPkid);
		params.put("isRecoveryTask", true);
		BigExcelImportTask task = new BigExcelImportTask(params, this, childThreadMonitor);
		// Unlike receivedNewTask, a failed submission here leaves the schedule status unchanged;
		// it is set to started only after a successful submit.
		boolean ret = submitWithTimeOut(task);
		Result result = new Result();
		result.setSuccess(true);
		result.setData(taskPkid);
		if (!ret) {
			result.setSuccess(false);
			result.setCode("900");
			result.setMsg(ResManager.loadKDString("引入任务后台正在运行，完成后，可在监控中心查看进度。", "ImportTaskDispatcher_0",
					"hrmp-hies-import"));
		} else {
			TaskService.updateTaskScheduleStatus(taskPkid, "started");
		}
		return result;
	}

	/**
	 * Waits up to five seconds for a permit. A timeout throws inside the try, so it is caught
	 * along with any interruption or submit error, logged, and reported as false.
	 */
	protected boolean submitWithTimeOut(Callable<Object> task) {
		try {
			if (childThreadSemaphore.tryAcquire(5, TimeUnit.SECONDS)) {
				pool.submit(task);
				return true;
			} else {
				throw new KDException(new ErrorCode("900", "waiteHasFreePoolThread_timeout."));
			}
		} catch (Throwable e) {
			log.error(e);
		}
		return false;
	}
}
