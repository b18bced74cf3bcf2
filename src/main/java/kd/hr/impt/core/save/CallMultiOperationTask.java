/*
 * Saves one batch of imported bills whose data spans several entities, each bill in its own new
 * transaction. The call method converts the batch into per-bill maps of entity id to objects,
 * fires plugin events, and fills two lookups: bill pk to a row count and object pk to its source
 * row positions. callOp then runs the submit operation on each entity of a bill in configured
 * order; any failure rolls the bill back and writes row errors for every related entity. Shared
 * counters and a semaphore from the dispatcher are updated on every exit path so the caller can
 * track running tasks.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * Each instance handles one batch and is meant to be run once through call(), since idMapRowIndex
 * is rebuilt there and read by the helpers that follow.
 */
@ExcludeFromJacocoGeneratedReport
@SuppressWarnings("unchecked")
public class CallMultiOperationTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(CallMultiOperationTask.class);

    private ImportStart importStart;

    private List<ImportBillData> tempBilldatas;

    private String mainSheetName;

    /**
     * Maps an object pk, either a bill pkId or an array item "id", to the row-index map that
     * ImportUtil.getEntryRowIndex builds; relateEntityRecordErrorLog reads its "entity" value when
     * it writes row errors.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;

    /**
     * Raised when call() starts and lowered in its finally block, so it counts tasks that are
     * running now.
     */
    private AtomicInteger childThreadMonitor;

    /**
     * Raised once per task in the constructor and lowered once per task: on the early returns and
     * the catch in call(), or inside callOp before the last bill or when the import stops.
     */
    private AtomicInteger dataCanStopFlag;

    private InstoreDispatcher dispatcher;

    /**
     * The batch must hold at least one bill, because the main sheet name is read from the first
     * element.
     */
    public CallMultiOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart,
                                  InstoreDispatcher dispatcher,
                                  AtomicInteger childThreadMonitor,
                                  AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        // mainSheetName is the fallback sheet for error rows whose entity has no entry in the
        // dispatcher's entity-sheet map.
        this.mainSheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallMultiOperationTask.class.getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();
        int totalCount = 0;
        try {
            // Records how many bills this task received, before any conversion can fail.
            dispatcher.getImportStart().getMonitor().addOtherListData(CallMultiOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());
            //转动态实体
            CombineDataConvertDynamicObject convert = new CombineDataConvertDynamicObject(importStart, dispatcher);
            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
            // Each map in the result stands for one bill: its "id" key holds the bill id and each
            // List value holds the DynamicObjects of one entity.
            List<Map<String, Object>> dynamicObjects = convert.toDynamicObject(tempBilldatas, dispatcher.getEntityBlankDynamicObject());
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.size());
            //转化完成后 触发自定义插件
            AfterConvertDynamicObjectsEventArgs convertArgs = new AfterConvertDynamicObjectsEventArgs(importContext);
            convertArgs.setImportBillDatas(tempBilldatas);
            // All bills go into one group named "default", so the loop over groups in callOp runs
            // once; a plugin handling AfterConvertDynamicObjects can change the lists in place
            // before they are saved.
            Map<String, List<Map<String, Object>>> groupDys = Maps.newHashMapWithExpectedSize(1);
            groupDys.put("default", dynamicObjects);
            convertArgs.setMutilDynamicObjects(groupDys);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", convertArgs);
            //初始化billCountMap<Id,billCount>
            Map<Object, Integer> idBillCountMap = CallMultiOperationTask.initIdBillCountMap(tempBilldatas, importContext);
            totalCount = idBillCountMap.values().stream().mapToInt(count -> count).sum();
            //初始化idMapRowIndex
            idMapRowIndex = this.initIdMapRowIndex(tempBilldatas);
            // A null or empty result returns here before callOp, which relies on a non-empty list
            // to lower dataCanStopFlag on its last bill.
            if (dynamicObjects == null || dynamicObjects.size() == 0) {
                log.info("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(totalCount);
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            // A stopped import returns without adding to the finished count; the flag raised in
            // the constructor is still lowered.
            if (importStart.isStoped()) {
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            //多实体保存
            callOp(groupDys, idBillCountMap);
        } catch (Throwable e) {
            // totalCount is still 0 when the exception comes before the count map is summed, so
            // nothing is then added to the finished count.
            importStart.getImportContext().addFinishedBillCount(totalCount);
            log.error(CallMultiOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            dataCanStopFlag.getAndDecrement();
        } finally {
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(CallMultiOperationTask.class, end, false);
            childThreadMonitor.getAndDecrement();
            // Releases one permit on every exit path, including the early returns and the catch,
            // because it runs in finally.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * 初始化 map id+实体 =>(map startIndex时,endIndex时)
     *
     * @param tempBilldatas
     * @return Map<Object, Map < String, Object>>
     */
    private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas) {
        // Each data value must be a JSONObject or a JSONArray of JSONObjects, and the dispatcher
        // must have a blank object for each data key; any other value fails the cast and a missing
        // blank object fails on getDynamicObjectType.
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        Map<String, Object> childMap;
        for (ImportBillData data : tempBilldatas) {
            // Each entry's value is visited once, and the blank object is looked up by that entry's
            // key. A bill maps to its pkId and each array item to its "id". A later put with the
            // same key replaces the earlier one.
            for (Iterator<Map.Entry<String, Object>> it = data.getData().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> entry = it.next();
                Object val = entry.getValue();
                if (val instanceof JSONObject) {
                    JSONObject obj = (JSONObject) val;
                    DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(entry.getKey());
                    // A single-object entity uses the bill's own start and end rows and is stored
                    // under the bill's pkId.
                    childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, blankDynamicObject.getDynamicObjectType().getProperties());
                    map.put(data.getPkId(), childMap);
                } else {
                    JSONArray jsonArray = (JSONArray) val;
                    for (Iterator<Object> iterator = jsonArray.iterator(); iterator.hasNext(); ) {
                        JSONObject item = (JSONObject) iterator.next();
                        DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(entry.getKey());
                        // A MEMS related row keeps the rows of its own sheet in $startIndex and
                        // $endIndex, so those are used when present.
                        Integer startIndex = item.containsKey("$startIndex") ? item.getInteger("$startIndex") : data.getStartIndex();
                        Integer endIndex = item.containsKey("$endIndex") ? item.getInteger("$endIndex") : data.getEndIndex();
                        childMap = ImportUtil.getEntryRowIndex(startIndex, endIndex, item, blankDynamicObject.getDynamicObjectType().getProperties());
                        // Array items are stored under their own "id", the same key their
                        // DynamicObject pk is later looked up with.
                        map.put(item.get("id"), childMap);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 初始化billCountMap<Id,billCount>
     *
     * @param tempBilldatas
     */
    public static Map<Object, Integer> initIdBillCountMap(List<ImportBillData> tempBilldatas, ImportContext importContext) {
        // The count per bill feeds totalCount and the success and finished counters; under row
        // statistics it counts sheet rows, otherwise it counts data objects.
        Map<Object, Integer> idBillCountMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        //行统计
        if (importContext.isEnableRowStatistics()) {
            String entitytype = importContext.getTpl().getString("entitytype");
            //单表
            if ("MESS".equals(entitytype)) {
                tempBilldatas.forEach(billData -> {
                    // A bill spanning rows 5 to 7 counts 7 - 5 + 1 = 3.
                    idBillCountMap.put(billData.getPkId(), billData.getEndIndex() - billData.getStartIndex() + 1);
                });
                //多表
            } else if ("MEMS".equals(entitytype)) {
                // For "MEMS", each object value adds the bill's row span and each array item adds
                // its own span, so a header over rows 2 to 3 plus items over rows 10 to 12 and 13
                // to 13 gives 2 + 3 + 1 = 6.
                for (ImportBillData data : tempBilldatas) {
                    int count = 0;
                    Collection<Object> values = data.getData().values();
                    for (Object val : values) {
                        if (val instanceof JSONObject) {
                            count += data.getEndIndex() - data.getStartIndex() + 1;
                        } else {
                            JSONArray valarr = (JSONArray) val;
                            for (Iterator<Object> iterator = valarr.iterator(); iterator.hasNext(); ) {
                                JSONObject next = (JSONObject) iterator.next();
                                // Every array item must carry $startIndex and $endIndex as
                                // Integers here; a missing key fails when the null is unboxed in
                                // the subtraction.
                                Integer startIndex = (Integer) next.get("$startIndex");
                                Integer endIndex = (Integer) next.get("$endIndex");
                                count += endIndex - startIndex + 1;
                            }
                        }
                    }
                    idBillCountMap.put(data.getPkId(), count);
                }
            }
        } else {//表单统计
            // Without row statistics, each object counts 1 and each array counts its size, so one
            // header object plus a three-item array gives 4.
            for (ImportBillData data : tempBilldatas) {
                int count = 0;
                Collection<Object> values = data.getData().values();
                for (Object val : values) {
                    if (val instanceof JSONObject) {
                        count++;
                    } else {
                        JSONArray valarr = (JSONArray) val;
                        count += valarr.size();
                    }
                }
                idBillCountMap.put(data.getPkId(), count);
            }
        }
        return idBillCountMap;
    }

    /**
     * Writes a row error for every object of the bill's other saved entities, telling that their
     * rows were cancelled because a related entity failed; the failed entity itself is skipped
     * because writeOperationResultLog has already logged its rows.
     */
    @ExcludeFromJacocoGeneratedReport
    private void relateEntityRecordErrorLog(Map<String, Object> entitys, String failedEntityID, String errorMsg, ImportContext importContext) {
        for (Iterator<Map.Entry<String, Object>> iterator = entitys.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            // The key match ignores case, and non-List values such as "id" are skipped. When
            // failedEntityID is null, as when the exception came from somewhere other than a
            // failed result, every entity of the bill is logged.
            if (next.getValue() instanceof List && !next.getKey().equalsIgnoreCase(failedEntityID)) {
                String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
                if (StringUtils.isEmpty(sheetName)) {
                    sheetName = mainSheetName;
                }
                List<DynamicObject> collection = (List<DynamicObject>) next.getValue();
                for (DynamicObject dy : collection) {
                    // Objects whose pk was never put in idMapRowIndex get no row error.
                    Map<String, Object> entryMap = idMapRowIndex.get(dy.getPkValue());
                    if (entryMap != null) {
                        String entityRowIndex = (String) entryMap.get("entity");
                        // The "entity" value must be a string of at least three comma-separated
                        // integers; they are passed in that order to ImportRowErrorLog after the
                        // sheet name.
                        String[] split = StringUtils.split(entityRowIndex, ",");
                        ImportRowErrorLog errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), ResManager.loadKDString("关联实体入库失败，事务被迫取消。原因:".concat((errorMsg == null ? "" : errorMsg)), "CallMultiOperationTask_0", "hrmp-hies-import"), importContext.getImportLog());
                        importStart.writeRowErrorLog(errorLog);
                    }
                }
            }
        }
    }

    //控制顺序
    @ExcludeFromJacocoGeneratedReport
    private LinkedHashMap<String, Object> createNewOrderBySeq(Map<String, Object> entitys) {
        // Returns the bill's entries in save order, since callOp invokes entities in this map's
        // iteration order within one transaction.
        LinkedHashMap<String, Object> newEntitys = Maps.newLinkedHashMapWithExpectedSize(entitys.size());
        List<String> multiEntityDbTranSeq = importStart.getImportContext().getMultiEntityDbTranSeq();
        // Without a configured sequence, the original iteration order of the map is kept.
        if (CollectionUtils.isEmpty(multiEntityDbTranSeq)) {
            entitys.forEach((key, val) -> newEntitys.put(key, val));
        } else {
            // Configured entities come first in sequence order, skipping names the bill lacks or
            // that hold null; the rest follow in their original order. Sequence [B, A] over {id,
            // A, B, C} gives B, A, id, C.
            multiEntityDbTranSeq.forEach((key) -> {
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
        }
        return newEntitys;
    }

    /**
     * 调用save，invokeOp
     *
     * @param groupDys
     * @param idBillCountMap
     */
    private void callOp(Map<String, List<Map<String, Object>>> groupDys, Map<Object, Integer> idBillCountMap) {
        // submitOP and operateOption are locals that a plugin override can replace; once replaced,
        // the new value stays in use for later entities and bills that bring no override of their
        // own.
        ImportContext importContext = importStart.getImportContext();
        String submitOP = (String) importContext.getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();
        for (Iterator<Map.Entry<String, List<Map<String, Object>>>> groupIterator = groupDys.entrySet().iterator(); groupIterator.hasNext(); ) {
            Map.Entry<String, List<Map<String, Object>>> groupEntry = groupIterator.next();
            List<Map<String, Object>> dyslist = groupEntry.getValue();
            //触发插件beforeCallOperation
            BeforeCallOperationEventArgs beforeArgs = new BeforeCallOperationEventArgs(importContext);
            beforeArgs.setImportBillDatas(tempBilldatas);
            beforeArgs.setDynamicObjects(dyslist.toArray());
            Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
            // Every form id gets the default submit operation and its own copy of the operation
            // option, so a beforeCallOperation plugin can change one entity's option without
            // touching the shared one.
            Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            formIdEntityFormViewMap.forEach((x, y) -> {
                submitOPMap.put(x, (String) importStart.getImportContext().getExtOption().get("submitOP"));
                operateOptionMap.put(x, importContext.getOpParam().copy());
            });
            beforeArgs.setSubmitOPs(submitOPMap);
            beforeArgs.setOperateOptions(operateOptionMap);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", beforeArgs);
            // index counts bills from 1 and is raised before each bill is saved, so it equals
            // dyslist.size() + 1 while the last bill is processed.
            int index = 1;
            //单个实体内保存
            for (Iterator<Map<String, Object>> iterator = dyslist.iterator(); iterator.hasNext(); ) {
                //已操作完成的子实体，用于回滚插件
                LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys = new LinkedHashMap<>();
                Map<String, Object> entitys = iterator.next();
                // The flag is lowered just before the last bill is handled. With 3 bills this
                // happens on the third pass, when index is 3.
                if (index >= dyslist.size()) {
                    dataCanStopFlag.getAndDecrement();
                }
                index++;
                long start1 = System.currentTimeMillis();
                int entitySize = 0;
                String failedEntityID = null;
                // The bill's row count is read by its "id"; the same value is added to the success
                // and finished counters after commit or rollback.
                Integer count = idBillCountMap.get(entitys.get("id"));
                //多实体保存时事务控制(新建事务)
                try (TXHandle multiHandle = TX.requiresNew()) {
                    try {
                        //控制顺序
                        LinkedHashMap<String, Object> newEntitys = createNewOrderBySeq(entitys);
                        for (Iterator<Map.Entry<String, Object>> it = newEntitys.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, Object> entry = it.next();
                            if (entry.getValue() instanceof List) {
                                long start2 = System.currentTimeMillis();
                                List<DynamicObject> collection = (List<DynamicObject>) entry.getValue();
                                //每次[save]仅需对应本实体的idMapRowIndex
                                Map<Object, Map<String, Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(collection.size());
                                collection.forEach(dy -> {
                                    subIdMapRowIndex.put(dy.getPkValue(), idMapRowIndex.get(dy.getPkValue()));
                                });
                                log.info("entity_localInvokeOperation_subIdMapRowIndex.size=" + subIdMapRowIndex.size());
                                //若自定义插件中配置了本实体的操作，则使用
                                String childSubmitOP = beforeArgs.getSubmitOPs().get(entry.getKey());
                                if (StringUtils.isNotEmpty(childSubmitOP)) {
                                    submitOP = childSubmitOP;
                                }
                                OperateOption childOperateOption = beforeArgs.getOperateOptions().get(entry.getKey());
                                if (childOperateOption != null) {
                                    operateOption = childOperateOption;
                                }
                                OperationServiceImpl operationService = new OperationServiceImpl();
                                entitySize += collection.size();
                                log.info("entity_localInvokeOperation_collection.size()=" + collection.size() + ",entityId=" + entry.getKey());
                                DynamicObject[] dys = collection.toArray(new DynamicObject[collection.size()]);
                                // Objects of an entity that ImportServiceHelper.isBuBaseData
                                // reports get their use-org field set before they are saved.
                                if(ImportServiceHelper.isBuBaseData(entry.getKey())){
                                    ImportServiceHelper.setUseOrgFieldValue(dys);
                                }
                                // Stopping leaves the bill early. The transaction is rolled back
                                // for the entities already saved.
                                if (importStart.isStoped()) {
                                    multiHandle.markRollback();
                                    AfterDbTanRollbackEventArgs stopArgs = new AfterDbTanRollbackEventArgs();
                                    stopArgs.setHasCallOpEntitys(hasCallOpEntitys);
                                    HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", stopArgs);
                                    // The last bill has already lowered the flag, where index is
                                    // dyslist.size() + 1, so it is lowered here only when the stop
                                    // falls on an earlier bill. The return ends both loops, so
                                    // later bills are neither saved nor counted as finished.
                                    if (index <= dyslist.size()) {
                                        dataCanStopFlag.getAndDecrement();
                                    }
                                    return;
                                }
                                //结果集
                                OperationResult result = null;
                                // An entity listed in getExcludeMultiEntityDbTran is invoked
                                // inside its own TX.notSupported handle, closed right after the
                                // call, instead of directly in the bill's requiresNew scope.
                                if (importContext.getExcludeMultiEntityDbTran() != null && importContext.getExcludeMultiEntityDbTran().contains(entry.getKey())) {
                                    try (TXHandle txHandle = TX.notSupported()) {
                                        result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                                    }
                                } else {
                                    result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                                }
                                // The entity is recorded as invoked before its result is checked,
                                // so the afterDbTanRollback plugin also receives an entity whose
                                // operation failed.
                                hasCallOpEntitys.put(entry.getKey(), collection);
                                //调用提交操作，触发自定义插件afterCallOperation
                                AfterCallOperationEventArgs afterArgs = new AfterCallOperationEventArgs(importContext);
                                afterArgs.setDynamicObjects(dys);
                                afterArgs.setResult(result);
                                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", afterArgs);
                                // The afterCallOperation plugin may replace the result, so the
                                // success check uses the result read back from its event args.
                                result = afterArgs.getResult();
                                long end = System.currentTimeMillis() - start2;
                                dispatcher.getSuggester().addExpenseTimes(end);
                                //校验结果集
                                if (!result.isSuccess()) {
                                    failedEntityID = entry.getKey();
                                    String sheetName = dispatcher.getEntitySheetMap().get(entry.getKey());
                                    if (StringUtils.isEmpty(sheetName)) {
                                        sheetName = mainSheetName;
                                    }
                                    ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dys, importStart, sheetName);
                                    throw new KDBizException(new ErrorCode("907", ResManager.loadKDString("事务回滚。", "CallMultiOperationTask_1", "hrmp-hies-import")));
                                }
                            }
                        }
                        // Commit runs only after every entity of the bill saved successfully; only
                        // then is the bill counted as successful.
                        multiHandle.commit();
                        //事务范围
                        long end = System.currentTimeMillis() - start1;
                        importStart.getMonitor().addExpenseStatistics("callMultiOp", end, false);
                        //成功单据数
                        importContext.addSuccessedBillCount(count);
                        //进度条
                        importStart.getImportContext().addFinishedBillCount(count);
                    } catch (Throwable a) {
                        // On rollback the bill's count is still added to the finished count, so
                        // progress moves forward even though nothing is counted as successful.
                        multiHandle.markRollback();
                        importStart.getImportContext().addFinishedBillCount(count);
                        log.info("CallMultiOperationTask_handler_a_exception:" + a.getMessage());
                        log.error(a);
                        //关联实体的行写入行错误日志
                        String errorMsg = a.getMessage();
                        if (StringUtils.isNotEmpty(a.getMessage())) {
                            // The message is cut to the first piece that StringUtils.split returns
                            // for "SQL:", and that piece becomes the text of the related-entity
                            // row errors.
                            String[] split = StringUtils.split(a.getMessage(), "SQL:");
                            if (split.length > 0) {
                                errorMsg = split[0];
                            }
                        }
                        // Uses failedEntityID so the entity whose result was already logged is not
                        // logged a second time.
                        relateEntityRecordErrorLog(entitys, failedEntityID, errorMsg, importContext);
                        //触发回滚后事件插件
                        AfterDbTanRollbackEventArgs rollbackArgs = new AfterDbTanRollbackEventArgs();
                        rollbackArgs.setHasCallOpEntitys(hasCallOpEntitys);
                        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", rollbackArgs);
                    }
                }
                // Bills whose total saved objects across all entities exceed 1000 are flagged in
                // the import trace as hasBigTransaction; a bill that was stopped returns before it
                // reaches this check.
                if (entitySize > 1000) {
                    log.warn("MultiEntity_Transaction_localInvokeOperation_totalCount=" + entitySize);
                    importStart.getMonitor().getImportTrace().getOther().put("hasBigTransaction", true);
                }
            }
        }
    }

}
