/*
 * Runs a configured operation, named by the import context's "submitOP" option, on the existing
 * records that match a batch of imported bill data. call() finds those records and builds maps
 * from primary key to bill data and to row indexes. It then passes the records to callOp, once for
 * each create org when base-data control applies and once otherwise. callOp fires
 * beforeCallOperation and afterCallOperation plugin events around the local invocation, then
 * updates the success and finished counters and logs failures against sheet rows. The shared
 * counters dataCanStopFlag and childThreadMonitor are raised on construction and on start and
 * lowered on the exit paths, and the dispatcher's semaphore is released in finally.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.entity.operate.imp.HRMPOperationServiceImpl;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;

public class CallDeleteOperationTask implements Callable<Object> {

	private static Log log = LogFactory.getLog(CallDeleteOperationTask.class);
	private ImportStart importStart;
	private List<ImportBillData> tempBilldatas;
	private String sheetName;
	private Map<Object, Map<String, Object>> idMapRowIndex;
	private Map<Object, ImportBillData> idAndbillDataMap;
	private AtomicInteger childThreadMonitor;
	private AtomicInteger dataCanStopFlag;
	private String formId;
	private InstoreDispatcher dispatcher;
	/**
	 * Guards the finished-bill count so a batch is counted once, even when callOp runs for several
	 * create-org groups or an exception follows a successful call.
	 */
	private boolean finishedCounted;
	public CallDeleteOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart, String formId, InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
		this.childThreadMonitor = childThreadMonitor;
		this.dataCanStopFlag = dataCanStopFlag;
		// Raised when the task is built, so it is held while the task waits in the queue, and
		// lowered once on each path through call().
		this.dataCanStopFlag.getAndIncrement();
		this.tempBilldatas = tempBilldatas;
		this.importStart = importStart;
		// Reads the first element, so the batch must not be empty.
		this.sheetName = tempBilldatas.get(0).getSheetName();
		this.formId = formId;
		this.dispatcher = dispatcher;
	}
	@Override
	public Object call() {
		this.childThreadMonitor.getAndIncrement();
		long start = System.currentTimeMillis();
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
		log.info(CallDeleteOperationTask.class.getSimpleName() + "_started.");
		CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
		ImportContext importContext = this.importStart.getImportContext();
		boolean flagReleased = false;
		try {
			dispatcher.getImportStart().getMonitor().addOtherListData(CallDeleteOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());
			DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(formId);
			log.info("before_getDynamicObjects_count=" + tempBilldatas.size());
			DynamicObject[] dynamicObjects = this.getDynamicObjects();
			log.info("after_getDynamicObjects_count=" + dynamicObjects.length);
			// Both maps are keyed by each bill's primary key: callOp uses the first to count
			// successes and the second to turn result errors into row positions.
			idAndbillDataMap = CallSingleOperationTask.initIdAndbillDataMap(tempBilldatas);
			idMapRowIndex = this.initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());
			// When no record was found, the whole batch is counted as finished with no successes,
			// and the stop flag is released before returning.
			if (dynamicObjects == null || dynamicObjects.length == 0) {
				log.warn("getDynamicObjects_failed.count=" + tempBilldatas.size());
				importContext.addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
				this.dataCanStopFlag.getAndDecrement();
				return null;
			}
			//设置业务单元字段值
			if(ImportServiceHelper.isBuBaseData(formId)) {
				ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
			}
			// Works on a copy of the context's option so that the createOrg and extParam variables
			// set below stay with this task.
			OperateOption operateOption = importContext.getOpParam().copy();
			if (BaseDataServiceHelper.checkBaseDataCtrl(formId)) {
				// Each create-org group is submitted separately with its own "createOrg" variable
				// on this task's copy of the option.
				Map<String, List<DynamicObject>> map = groupByCreateOrg(dynamicObjects);
				Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
				int index = 1;
				while (iterator.hasNext()) {
					Map.Entry<String, List<DynamicObject>> next = iterator.next();
					DynamicObject[] subDys = next.getValue().toArray(new DynamicObject[0]);
					operateOption.setVariableValue("createOrg", next.getKey());
					// 最后一个做判断
					if (index >= map.size()) {
						// The flag is released just before the last group's operation, so with 3
						// groups it drops before the third callOp.
						this.dataCanStopFlag.getAndDecrement();
						flagReleased = true;
					}
					index++;
					callOp(subDys, operateOption);
				}
			} else {
				// Without base-data control there is one call, so the flag is released before it
				// runs.
				this.dataCanStopFlag.getAndDecrement();
				flagReleased = true;
				callOp(dynamicObjects, operateOption);
			}
		} catch (Throwable e) {
			// If callOp already counted the batch, it is not counted a second time here.
			if (!finishedCounted) {
				this.importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
			}
			log.error(CallDeleteOperationTask.class.getSimpleName() + "_exception.", e);
			importStart.writeErrorLog(e);
			ImportUtil.writeExceptionRowLog(tempBilldatas,importStart, e);
			// Releases the flag only if the try block had not already done so, which keeps each
			// task's increment matched by one decrement.
			if (!flagReleased) {
				this.dataCanStopFlag.getAndDecrement();
			}
			return null;
		} finally {
			long end = System.currentTimeMillis() - start;
			importStart.getMonitor().addExpenseStatistics(CallDeleteOperationTask.class.getSimpleName(), end, false);
			this.childThreadMonitor.getAndDecrement();
			// Runs on every exit, including the early return for an empty lookup, so the
			// dispatcher gets its permit back.
			this.dispatcher.getChildThreadSemaphore().release();
		}
		return null;
	}
	
	/**
	 * Invokes submitOP on one group of records through the HR operation service, letting plugins
	 * replace both the option and the operation name first.
	 */
	private void callOp(DynamicObject[] dys, OperateOption operateOption) {
		
		ImportContext importContext = importStart.getImportContext();
		String submitOP = (String)importStart.getImportContext().getExtOption().get("submitOP");
		long start1 = System.currentTimeMillis();
		String extParam = (String)importContext.getExtOption().get("extParam");
		
		BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
		args.setImportBillDatas(tempBilldatas);
		args.setDynamicObjects(dys);
		Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
		submitOPMap.put(formId, submitOP);
		args.setSubmitOPs(submitOPMap);
		Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
		// Plugins receive a copy of the option built by the caller, which carries "createOrg",
		// and the call uses whatever the plugin map returns.
		operateOptionMap.put(formId, operateOption.copy());
		args.setOperateOptions(operateOptionMap);
		HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", args);
		// From here on the option and operation name are the ones the plugin map returns for this
		// form.
		operateOption = args.getOperateOptions().get(formId);
		submitOP = args.getSubmitOPs().get(formId);
		
		HRMPOperationServiceImpl im = new HRMPOperationServiceImpl(formId);
		log.info("localInvokeOperation_dys.size=" + dys.length);
		// Set after the plugins run, so it overrides any extParam value a plugin put on the
		// option.
		operateOption.setVariableValue("extParam", extParam);
		//提交时，判断是否取消
		if(importStart.isStoped()) {
			return ;
		}
		OperationResult result = im.localInvokeOperation(submitOP, dys, operateOption);
		
		AfterCallOperationEventArgs args2 = new AfterCallOperationEventArgs(importContext);
		args2.setDynamicObjects(dys);
		args2.setResult(result);
		HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", args2);
		// A plugin may replace the result, and the counts and error log below use the replaced
		// one.
		result = args2.getResult();
		
		long spense = System.currentTimeMillis() - start1;
		dispatcher.getSuggester().addExpenseTimes(spense);
		importStart.getMonitor().addExpenseStatistics("callDeleteOp", spense, false);

		// 成功的单据数
		importContext.addSuccessedBillCount(CallSingleOperationTask.getSuccessedBillCount(result.getSuccessPkIds(), importContext, idAndbillDataMap));
		// 已经完成的单据数
		if (!finishedCounted) {
			finishedCounted = true;
			this.importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas,importContext.isEnableRowStatistics()));
		}

		if (!result.isSuccess()) {
			// Failed rows are written against the row ranges built by initIdMapRowIndex.
			ImportUtil.writeOperationResultLog(result, idMapRowIndex, dys, importStart, sheetName);
		}
	}

	/**
	 * For each bill, maps its primary key to the entry row indexes found in its main-entity JSON
	 * between its start and end index.
	 */
	private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
		Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
		for (int i = 0; i < tempBilldatas.size(); i++) {
			ImportBillData data = tempBilldatas.get(i);
			JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
			Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, properties);
			map.put(data.getPkId(), childMap);
		}
		return map;
	}
	
	/**
	 * Gathers the existing record for each bill in list order. In serial mode they are loaded by
	 * primary key from the main entity, and otherwise they come from the context's base-data
	 * container. A bill with no match gets a row error log and is left out of the result.
	 */
	private DynamicObject[] getDynamicObjects() {
		List<DynamicObject> billObjs = new ArrayList<DynamicObject>(tempBilldatas.size());
		Map<Object,DynamicObject> map = null;
		if (this.importStart.getImportContext().isSerialModel()) {
			map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
			List<Object> ids = tempBilldatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
			DynamicObject[]  dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids, tempBilldatas.get(0).getMainEntityId());
			for (DynamicObject oldBill : dynamicObjects) {
				// The key is cast to Long, so these records need Long primary keys for the lookups
				// below to match.
				map.put((Long)oldBill.getPkValue(), oldBill);
			}
		} else {
			map = this.importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap();
		}

		for (ImportBillData data : tempBilldatas) {
			DynamicObject oldBill = map.get(data.getPkId());
			if (oldBill != null) {
				billObjs.add(oldBill);
				// Each found entry is removed from the map, so a primary key that appears twice in
				// the batch matches only once. In non-serial mode this removes the entry from the
				// container's map itself.
				map.remove(data.getPkId());
				continue;
			}
			ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), "can not find dynamicObject from cache", importStart.getImportContext().getImportLog());
			importStart.writeRowErrorLog(errResult);
		}
		return billObjs.toArray(new DynamicObject[billObjs.size()]);
	}
	
	/**
	 * 根据创建组织进行分组
	 */
	private Map<String, List<DynamicObject>> groupByCreateOrg(DynamicObject[] dynamicObjects) {
		// Keys the groups by the create org id read as a string. Collectors.groupingBy throws on a
		// null key, and call() catches that and logs it as an exception row.
		Map<String, List<DynamicObject>> map =  Arrays.asList(dynamicObjects).stream().collect(Collectors.groupingBy(item -> item.getString("createorg.id"), Collectors.toList()));
		return map;
	}
}
