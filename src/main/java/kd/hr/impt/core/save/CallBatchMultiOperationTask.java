/*
 * Saves one batch of imported bills, a header with its detail rows, as a single unit. The bills
 * are converted into per-entity dynamic objects, plugins get chances to adjust them, each entity's
 * objects are merged across the batch, and the submit operation is invoked once per entity inside
 * one new transaction. A failed result or any exception rolls the transaction back and writes a
 * row error log for every converted row of the batch. dataCanStopFlag is raised when the task is
 * built and lowered on call's return paths, childThreadMonitor counts tasks inside call, and the
 * dispatcher's child-thread semaphore gets a permit back in finally. The finished count grows on
 * every outcome except a stop; the success count grows only after a commit.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterDbTanRollbackEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;

/**
 * 根据dynamicObject调用指定的服务操作<br>
 * 表头数据+明细数据为一组提交.<br>
 * 提交失败时记录每行错误日志.<br>
 */
@ExcludeFromJacocoGeneratedReport
public class CallBatchMultiOperationTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(CallBatchMultiOperationTask.class);
    private ImportStart importStart;
    private List<ImportBillData> tempBilldatas;
    private String mainSheetName;
    /**
     * Keyed by the bill's pk id for single-object values and by each element's "id" for array
     * elements; built in call before the empty check and read when error logs are written.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    /**
     * Incremented on entering call and decremented in finally, so it counts the tasks currently
     * running.
     */
    private AtomicInteger childThreadMonitor;
    /**
     * Raised in the constructor, so it also counts tasks that are queued but not yet running.
     */
    private AtomicInteger dataCanStopFlag;
    private InstoreDispatcher dispatcher;

    /**
     * @param tempBilldatas
     * @param importStart
     */
    public CallBatchMultiOperationTask(final List<ImportBillData> tempBilldatas, ImportStart importStart,
                                       final InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        // The list must not be empty; the first bill's sheet name is the fallback sheet for
        // entities that have no sheet mapping.
        mainSheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallBatchMultiOperationTask.class.getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();
        int totalCount = 0;
        try {
            // 监控数量
            dispatcher.getImportStart().getMonitor().addOtherListData(CallBatchMultiOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());

            // 将导入的数据转化成动态实体
            final CombineDataConvertDynamicObject convert = new CombineDataConvertDynamicObject(importStart, dispatcher);
            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());

            // Conversion uses the dispatcher's blank object for each entity; callOp and
            // relateEntityRecordErrorLog treat every List value in the returned maps as the
            // DynamicObjects of the entity id it is keyed by.
            final List<Map<String, Object>> dynamicObjects = convert.toDynamicObject(tempBilldatas, dispatcher.getEntityBlankDynamicObject());
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.size());

            // 触发事件：convert dynamicObjects后，call op前<br>
            // 子类覆盖该事件对dynamicObjects做最后的数据清洗
            final AfterConvertDynamicObjectsEventArgs args0 = new AfterConvertDynamicObjectsEventArgs(importContext);
            args0.setImportBillDatas(tempBilldatas);

            // The converted list is wrapped as the only group, under "default", which callOp then
            // iterates.
            final Map<String, List<Map<String, Object>>> groupDys = Maps.newHashMapWithExpectedSize(1);
            groupDys.put("default", dynamicObjects);

            args0.setMutilDynamicObjects(groupDys);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", args0);
            final Map<Object, Integer> idBillCountMap = CallMultiOperationTask.initIdBillCountMap(tempBilldatas, importContext);

            // totalCount is the sum of the per-bill counts and is the amount added to the success
            // and finished counters for this batch.
            totalCount = idBillCountMap.values().stream().mapToInt(count -> count).sum();

            idMapRowIndex = initIdMapRowIndex(tempBilldatas);
            // 验证动态对象集合是否为空
            if (dynamicObjects == null || dynamicObjects.size() == 0) {
                log.info("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(totalCount);
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            // A stop that arrives here returns without touching the finished count.
            if (importStart.isStoped()) {
                dataCanStopFlag.getAndDecrement();
                return null;
            }

            // callOp handles its own failures, so control normally returns here after a commit, a
            // rollback or a stop, and the flag is lowered in each case.
            callOp(groupDys, dynamicObjects, totalCount);
            dataCanStopFlag.getAndDecrement();

        } catch (Throwable e) {
            // An exception outside callOp counts the batch as finished and writes exception row
            // logs for all its bills; totalCount is still 0 if the failure came before it was
            // summed.
            importStart.getImportContext().addFinishedBillCount(totalCount);
            log.error(CallBatchMultiOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            dataCanStopFlag.getAndDecrement();
            return null;
        } finally {
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(CallBatchMultiOperationTask.class, end, false);
            childThreadMonitor.getAndDecrement();
            // Releasing in finally returns the dispatcher's permit whether the batch saved,
            // stopped, was empty or failed.
            dispatcher.getChildThreadSemaphore().release();
        }

        return null;
    }

    /**
     * Every value in a bill's data must be a JSONObject or a JSONArray, and the dispatcher must
     * hold a blank object for each data key; that key is taken as the entity id whose properties
     * are used to locate the rows.
     */
    private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas) {
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            Iterator<Map.Entry<String, Object>> iterator1 = data.getData().entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Object> next1 = iterator1.next();
                // Each value is indexed with the properties of its own entity.
                Object val = next1.getValue();
                if (val instanceof JSONObject) {
                    JSONObject obj = (JSONObject) val;
                    final DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(next1.getKey());
                    Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, blankDynamicObject.getDynamicObjectType().getProperties());
                    map.put(data.getPkId(), childMap);
                } else {
                    final JSONArray valarr = (JSONArray) val;
                    final Iterator<Object> iterator = valarr.iterator();
                    while (iterator.hasNext()) {
                        final JSONObject next = (JSONObject) iterator.next();
                        final DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(next1.getKey());
                        Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), next, blankDynamicObject.getDynamicObjectType().getProperties());
                        map.put(next.get("id"), childMap);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Counts one for each single-object value and the element count for each array value; for
     * example, a bill with a header object and a three-element array counts 1 + 3 = 4.
     */
    private Map<Object, Integer> initIdBillCountMap() {
        final Map<Object, Integer> idBillCountMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            int count = 0;
            final Collection<Object> values = data.getData().values();
            for (Object val : values) {
                if (val instanceof JSONObject) {
                    count++;
                } else {
                    final JSONArray valarr = (JSONArray) val;
                    count += valarr.size();
                }
            }
            idBillCountMap.put(data.getPkId(), count);
        }
        return idBillCountMap;
    }

    @ExcludeFromJacocoGeneratedReport
    private void relateEntityRecordErrorLog(final List<Map<String, Object>> dynamicObjects, String errorMsg, ImportContext importContext) {
        for (Map<String, Object> entitys : dynamicObjects) {

            final Iterator<Map.Entry<String, Object>> iterator = entitys.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Object> next = iterator.next();
                if (next.getValue() instanceof List) {
                    String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
                    // 没匹配sheet名称 也就是主实体
                    if (StringUtils.isEmpty(sheetName)) {
                        sheetName = mainSheetName;
                    }
                    final List<DynamicObject> collection = (List<DynamicObject>) next.getValue();
                    for (DynamicObject dy : collection) {
                        final Map<String, Object> entryMap = idMapRowIndex.get(dy.getPkValue());
                        // Objects with no row-position data are skipped without a log entry.
                        if (entryMap != null) {
                            // The "entity" value holds three comma-separated integers, passed in
                            // order to ImportRowErrorLog after the sheet name; for "5,2,9" those
                            // are 5, 2 and 9.
                            final String entityRowIndex = (String) entryMap.get("entity");
                            String[] split = StringUtils.split(entityRowIndex, ",");
                            ImportRowErrorLog errorLog =
                                new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                                    ResManager.loadKDString("同一批次实体存在入库失败，事务被迫取消。原因:".concat(errorMsg == null ? "" : errorMsg), "CallBatchMultiOperationTask_0", "hrmp-hies-import",
                                        new Object[0]),
                                    importContext.getImportLog());
                            importStart.writeRowErrorLog(errorLog);
                        }
                    }
                }
            }
        }
    }

    /**
     * 未配置顺序时不排序，否则按配置顺序排列，其余实体排在其后。
     *
     * @param entitys
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private LinkedHashMap<String, Object> createNewOrderBySeq(Map<String, Object> entitys) {
        // For a configured sequence [B, A, X] and entities {A, C, B}, the result is B, A, then C;
        // X is skipped because it has no value, and entities not in the sequence keep the
        // iteration order of the given map.
        final LinkedHashMap<String, Object> newEntitys = Maps.newLinkedHashMapWithExpectedSize(entitys.size());
        final List<String> multiEntityDbTranSeq = importStart.getImportContext().getMultiEntityDbTranSeq();
        if (CollectionUtils.isEmpty(multiEntityDbTranSeq)) {
            entitys.forEach((key, val) -> newEntitys.put(key, val));
            return newEntitys;
        }
        multiEntityDbTranSeq.forEach(key -> {
            Object val = entitys.get(key);
            if (val != null) {
                newEntitys.put(key, val);
            }
        });
        entitys.forEach((key, val) -> {
            if (!newEntitys.containsKey(key)) {
                newEntitys.put(key, val);
            }
        });
        return newEntitys;
    }

    /**
     * Runs every operation call of the batch in one requiresNew transaction and settles its
     * outcome: commit once every entity succeeds, or rollback after a stop, a failed result or any
     * Throwable, with afterDbTanRollback handlers receiving the entities already invoked.
     */
    private void callOp(final Map<String, List<Map<String, Object>>> groupDys, final List<Map<String, Object>> dynamicObjects, int totalCount) {
        ImportContext importContext = importStart.getImportContext();
        String submitOP = (String) importContext.getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();
        // Entity ids in invocation order, each with the objects passed to its operation; handed to
        // afterDbTanRollback handlers on a stop or a failure.
        LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys = new LinkedHashMap<>();
        /* 子类传递动态单据集合, 提交 */
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (Map.Entry<String, List<Map<String, Object>>> next0 : groupDys.entrySet()) {
                    final List<Map<String, Object>> dyslist = next0.getValue();
                    // 触发事件：convert dynamicObjects后，call op前<br>
                    // 子类覆盖该事件对dynamicObjects做最后的数据清洗
                    final BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
                    args.setImportBillDatas(tempBilldatas);
                    args.setDynamicObjects(dyslist.toArray());
                    final Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
                    // Every form id in the context starts with the default submit operation and a
                    // separate OperateOption from copy(), which beforeCallOperation handlers may
                    // change for each entity.
                    final Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
                    final Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
                    formIdEntityFormViewMap.forEach((x, y) -> {
                        submitOPMap.put(x, (String) importStart.getImportContext().getExtOption().get("submitOP"));
                        operateOptionMap.put(x, importContext.getOpParam().copy());
                    });
                    args.setSubmitOPs(submitOPMap);
                    args.setOperateOptions(operateOptionMap);
                    HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", args);
                    final Map<String, Object> batchEntitys = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
                    // The lists from all bills are joined per entity id, so each entity's
                    // operation runs once over the whole batch; values that are not Lists are
                    // ignored.
                    for (Map<String, Object> entitys : dyslist) {
                        entitys.forEach((key, val) -> {
                            if (val instanceof List) {
                                final Object objval = batchEntitys.computeIfAbsent(String.valueOf(key), vl -> new LinkedList<>());
                                List<DynamicObject> list = (List<DynamicObject>) objval;
                                list.addAll((List<DynamicObject>) val);
                            }
                        });
                    }
                    // Entities are invoked in this order, and once one fails, none after it is
                    // invoked.
                    final LinkedHashMap<String, Object> newBatchEntitys = createNewOrderBySeq(batchEntitys);
                    long start0 = System.currentTimeMillis();
                    for (Iterator<Map.Entry<String, Object>> iterator = newBatchEntitys.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, Object> next = iterator.next();
                        long start1 = System.currentTimeMillis();
                        final List<DynamicObject> collection = (List<DynamicObject>) next.getValue();

                        String childSubmitOP = args.getSubmitOPs().get(next.getKey());
                        // An empty or missing override leaves submitOP unchanged, so after an
                        // earlier override it still holds that entity's operation rather than the
                        // default; operateOption follows the same rule.
                        if (StringUtils.isNotEmpty(childSubmitOP)) {
                            submitOP = childSubmitOP;
                        }

                        OperateOption childOperateOption = args.getOperateOptions().get(next.getKey());
                        if (childOperateOption != null) {
                            operateOption = childOperateOption;
                        }
                        final OperationServiceImpl im = new OperationServiceImpl();
                        log.info("entity_localInvokeOperation_collection.size()=" + collection.size() + ",entityId=" + next.getKey());
                        final DynamicObject[] dys = collection.toArray(new DynamicObject[0]);
                        if (ImportServiceHelper.isBuBaseData(next.getKey())) {
                            ImportServiceHelper.setUseOrgFieldValue(dys);
                        }
                        // This stop check runs before the operation. Whatever was already invoked
                        // is rolled back, and the batch is left uncounted (terminated).
                        if (importStart.isStoped()) {
                            txHandle.markRollback();
                            final AfterDbTanRollbackEventArgs stopArgs = new AfterDbTanRollbackEventArgs();
                            stopArgs.setHasCallOpEntitys(hasCallOpEntitys);
                            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", stopArgs);
                            return;
                        }
                        OperationResult result = null;
                        if (importContext.getExcludeMultiEntityDbTran() != null && importContext.getExcludeMultiEntityDbTran().contains(next.getKey())) {
                            // 排除在多实体事务之外执行
                            try (TXHandle notSupported = TX.notSupported()) {
                                result = im.localInvokeOperation(submitOP, dys, operateOption);
                            }
                        } else {
                            result = im.localInvokeOperation(submitOP, dys, operateOption);
                        }
                        // 记录已调用操作的实体，回滚后传给插件
                        hasCallOpEntitys.put(next.getKey(), collection);
                        final AfterCallOperationEventArgs args2 = new AfterCallOperationEventArgs(importContext);
                        args2.setDynamicObjects(dys);
                        args2.setResult(result);
                        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", args2);
                        // A handler may replace the result, and only the returned result decides
                        // success.
                        result = args2.getResult();
                        long spense = System.currentTimeMillis() - start1;
                        this.dispatcher.getSuggester().addExpenseTimes(spense);
                        if (!result.isSuccess()) {
                            // 如果是映射了布局，为了定位，需要根据sheetName取出入库失败的对象。
                            String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
                            // 没匹配sheet名称 也就是主实体
                            if (StringUtils.isEmpty(sheetName)) {
                                sheetName = mainSheetName;
                            }

                            // Only this entity's rows are passed on, because the rows of the other
                            // entities took no part in this save.
                            Map<Object, Map<String, Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(collection.size());
                            // Objects without row-position data map to null in this sub-map.
                            collection.forEach(dy -> subIdMapRowIndex.put(dy.getPkValue(), idMapRowIndex.get(dy.getPkValue())));
                            ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dys, importStart, sheetName);
                            // The exception is caught below, where the transaction is rolled back
                            // and every row of the batch also gets the cancelled-transaction log,
                            // in addition to the per-object result log just written.
                            throw new KDBizException(// 907
                                new ErrorCode("907", ResManager.loadKDString("事务回滚。", "CallMultiOperationTask_1", "hrmp-hies-import", new Object[0])));
                        }
                    }
                    // Reached only after every entity in the group succeeded; the success and
                    // finished counts then both grow by totalCount.
                    txHandle.commit();
                    long spense0 = System.currentTimeMillis() - start0;

                    importStart.getMonitor().addExpenseStatistics("callBatchMultiOp", spense0, false);

                    importContext.addSuccessedBillCount(totalCount);
                    importStart.getImportContext().addFinishedBillCount(totalCount);
                }
            } catch (Throwable e) {
                // Any Throwable, including the 907 exception above, rolls back and counts the
                // batch as finished but not as successful.
                txHandle.markRollback();
                importStart.getImportContext().addFinishedBillCount(totalCount);
                log.info(CallBatchMultiOperationTask.class.getSimpleName() + "_handler_a_exception:" + e.getMessage());
                log.error(e);
                String errorMsg = e.getMessage();
                // The message is split on "SQL:" and the first piece is kept as the text shown in
                // row logs; an empty message is used as it is.
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    String[] split = StringUtils.split(e.getMessage(), "SQL:");
                    if (split.length > 0) {
                        errorMsg = split[0];
                    }
                }
                relateEntityRecordErrorLog(dynamicObjects, errorMsg, importContext);
                final AfterDbTanRollbackEventArgs args1 = new AfterDbTanRollbackEventArgs();
                args1.setHasCallOpEntitys(hasCallOpEntitys);
                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", args1);
            }
        }
    }

}
