/*
 * Converts one batch of import bill rows into dynamic objects on a worker thread, lets import
 * plugins adjust them, runs the configured operation on them and records success, finished and
 * error results in the shared import context and monitor. call() does the conversion and the first
 * plugin event, then hands the named groups of objects to callOp(), which runs before- and
 * after-operation plugin events around each invocation. Two shared counters are kept:
 * childThreadMonitor is raised when call() starts and lowered in its finally block.
 * dataCanStopFlag is raised in the constructor and lowered on call()'s early-exit paths, or by
 * callOp() at its last group or when a stop is seen. The dispatcher's child-thread semaphore is
 * released however call() ends.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.business.service.entity.operate.imp.HRMPOperationServiceImpl;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;

/**
 * Each instance handles one batch; call() returns null on every path, so all outcomes are reported
 * through the import context, the monitor and the row logs.
 */
public class CallSingleOperationTask implements Callable<Object> {
    private Log log = LogFactory.getLog(this.getClass().getSimpleName());
    private ImportStart importStart;
    private List<ImportBillData> tempBilldatas;
    private String sheetName;
    /**
     * Maps each bill's pk id to its entry row index map, so that operation errors can be traced
     * back to source rows.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    private Map<Object, ImportBillData> idAndbillDataMap;
    private AtomicInteger childThreadMonitor;
    /**
     * Shared with the dispatcher and other tasks; it counts batches whose operation has not yet
     * been reached or abandoned.
     */
    private AtomicInteger dataCanStopFlag;
    private String formId;
    private InstoreDispatcher dispatcher;

    public CallSingleOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart, String formId,
                                   InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        // Raised at construction rather than in call(), so the batch is counted from the moment it
        // is created, before any thread picks it up.
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        // The batch is assumed to come from a single sheet; an empty list throws
        // IndexOutOfBoundsException here.
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.formId = formId;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        // Copies the request trace id from the import's request context onto this worker thread,
        // so its log lines share that trace.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(this.getClass().getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = this.importStart.getImportContext();
        try {
            dispatcher.getImportStart().getMonitor().addOtherListData(this.getClass().getSimpleName() + "_received", tempBilldatas.size());
            // The per-form blank object is used both as the conversion template and as the
            // property source for the row index maps.
            DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(this.formId);
            DataConvertDynamicObject convert = new DataConvertDynamicObject(this.importStart, this.dispatcher);
            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
            DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas, null, blankDynamicObject);
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.length);
            // Both lookups are built from the source rows after conversion and are read by
            // callOp() and getRelateBilldatas() through the dynamic objects' pk values.
            this.idAndbillDataMap = this.initIdAndbillDataMap(tempBilldatas);
            this.idMapRowIndex = this.initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());
            if (dynamicObjects != null && dynamicObjects.length != 0) {
                if (ImportServiceHelper.isBuBaseData(formId)) {
                    ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
                }
                //扩展插件点
                AfterConvertDynamicObjectsEventArgs args = new AfterConvertDynamicObjectsEventArgs(importContext);
                args.setImportBillDatas(tempBilldatas);
                // Everything starts as one group named "default"; a plugin may replace the map,
                // and callOp() then invokes the operation once per group.
                Map<String, DynamicObject[]> groupDys = Maps.newHashMapWithExpectedSize(1);
                groupDys.put("default", dynamicObjects);
                args.setDynamicObjects(groupDys);
                HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", args);
                //调用操作执行方法、写日志
                callOp(args.getDynamicObjects());
            } else {
                log.warn("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                // A null or empty conversion result counts the whole batch as finished but adds
                // nothing to the success count.
                importContext.addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
                this.dataCanStopFlag.getAndDecrement();
                return null;
            }
        } catch (Throwable e) {
            // Any failure before or outside the per-group handling counts the whole batch as
            // finished and writes an exception log for each of its rows.
            importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
            this.log.error(this.getClass().getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            this.dataCanStopFlag.getAndDecrement();
            return null;
        } finally {
            // Runs on every path, so the thread count drops and the semaphore permit is returned
            // even after an early return or an exception.
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(this.getClass().getSimpleName(), end, false);
            this.childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }

        return null;
    }

    private void callOp(Map<String, DynamicObject[]> groupDys) {
        ImportContext importContext = this.importStart.getImportContext();
        String extParam = (String) importContext.getExtOption().get("extParam");
        String submitOP = (String) this.importStart.getImportContext().getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();
        // One-based position of the current group, used to recognise the last group.
        int index = 1;
        Iterator<Map.Entry<String, DynamicObject[]>> iterator = groupDys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject[]> next = iterator.next();
            DynamicObject[] dynamicObjects = next.getValue();
            long start1 = System.currentTimeMillis();
            List<ImportBillData> relateBilldatas = null;
            try {
                //针对组操作，只有最后一组数据处理结束调用操作时进行dataCanStopFlag的递减
                if (index++ >= groupDys.size()) {
                    this.dataCanStopFlag.getAndDecrement();
                }
                relateBilldatas = this.getRelateBilldatas(dynamicObjects);
                // Restricted to this group's objects, so error logs only map this group's rows; a
                // pk with no source row maps to null.
                Map<Object, Map<String, Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
                for (DynamicObject dy : dynamicObjects) {
                    subIdMapRowIndex.put(dy.getPkValue(), this.idMapRowIndex.get(dy.getPkValue()));
                }
                log.info("dynamicObjects_localInvokeOperation_subIdMapRowIndex.size=" + subIdMapRowIndex.size());
                //执行操作前扩展插件点
                BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
                args.setGroupName(next.getKey());
                args.setImportBillDatas(relateBilldatas);
                args.setDynamicObjects(dynamicObjects);

                Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
                submitOPMap.put(this.formId, submitOP);
                args.setSubmitOPs(submitOPMap);

                Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
                // A copy is handed to the plugin so that changes made for one group do not alter
                // the shared operation parameters.
                operateOptionMap.put(this.formId, importContext.getOpParam().copy());
                args.setOperateOptions(operateOptionMap);

                HRImpPluginEngine.fireImptPluginEvent(this.importStart, "beforeCallOperation", args);
                // The plugin may replace the option or the operation code; both are read back by
                // formId, so an entry the plugin removes comes back as null.
                operateOption = args.getOperateOptions().get(formId);
                submitOP = args.getSubmitOPs().get(formId);
                HRMPOperationServiceImpl im = new HRMPOperationServiceImpl(formId);
                log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);
                // Set after the plugin event, so extParam from the import options always reaches
                // the operation.
                operateOption.setVariableValue("extParam", extParam);
                // When the import is stopped, the remaining groups are skipped without being
                // counted as finished. The stop flag is decremented here unless the last-group
                // decrement above has already run.
                if (this.importStart.isStoped()) {//中断标识位,停止调用操作
                    // With 2 groups, a stop seen in the first group finds index 2 <= 2 and
                    // decrements; in the last group index is 3, already decremented above.
                    if (index <= groupDys.size()) {
                        this.dataCanStopFlag.getAndDecrement();
                    }
                    return;
                }
                OperationResult result = im.localInvokeOperation(submitOP, dynamicObjects, operateOption);
                log.info("localInvokeOperation_OperationResult.getBillNos.size={} getSuccessPkIds.size={}",
                        result.getBillNos().size(), result.getSuccessPkIds().size());
                //执行操作后扩展插件点
                AfterCallOperationEventArgs args2 = new AfterCallOperationEventArgs(importContext);
                args2.setDynamicObjects(dynamicObjects);
                args2.setResult(result);
                HRImpPluginEngine.fireImptPluginEvent(this.importStart, "afterCallOperation", args2);
                // Read back because the after-operation plugin may replace the result used for the
                // counts and logs below.
                result = args2.getResult();
                long spense = System.currentTimeMillis() - start1;
                // The elapsed time per group is fed to the dispatcher's suggester as well as to
                // the monitor.
                this.dispatcher.getSuggester().addExpenseTimes(spense);
                importStart.getMonitor().addExpenseStatistics("callOp", spense, false);
                log.info("OperationResult_result.getSuccessPkIds()=" + result.getSuccessPkIds().size());
                importContext.addSuccessedBillCount(getSuccessedBillCount(result.getSuccessPkIds(), importContext,
                        this.idAndbillDataMap));
                if (!result.isSuccess()) {
                    // Only failed results write row logs, using this group's subIdMapRowIndex and
                    // the current sheet name.
                    ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dynamicObjects, importStart, sheetName);
                }
                // With row statistics on, the finished count is the row span of the related bills;
                // otherwise it is one per object, so a group of 4 objects adds 4.
                importStart.getImportContext().addFinishedBillCount(importContext.isEnableRowStatistics() ?
                        ImportUtil.statisticsBillCount(relateBilldatas, importContext.isEnableRowStatistics())
                        : dynamicObjects.length);
            } catch (Throwable e) {
                importStart.getImportContext().addFinishedBillCount(importContext.isEnableRowStatistics() ?
                        ImportUtil.statisticsBillCount(relateBilldatas, importContext.isEnableRowStatistics())
                        : dynamicObjects.length);
                this.log.error(this.getClass().getSimpleName() + "_exception.", e);
                importStart.writeErrorLog(e);
                ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
            }
        }
    }

    //获取当前存盘的数据关联的导入单据对象集合
    private List<ImportBillData> getRelateBilldatas(DynamicObject[] dynamicObjects) {
        // An object whose pk has no source bill, such as one added by a plugin, yields a null
        // entry in the list.
        List<ImportBillData> subBilldatas = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            ImportBillData billData = idAndbillDataMap.get(dy.getPkValue());
            subBilldatas.add(billData);
        }
        return subBilldatas;
    }

    /**
     * Builds, for each bill, the entry row indexes between its start and end rows from the main
     * entity's JSON data, keyed by the bill's pk id.
     */
    private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        int i = 0;
        while (i < tempBilldatas.size()) {
            ImportBillData data = tempBilldatas.get(i);
            JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
            Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, properties);
            map.put(data.getPkId(), childMap);
            ++i;
        }
        return map;
    }

    /**
     * Keyed by pk id; if two bills share a pk, the later one in the list wins.
     */
    public static Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        tempBilldatas.forEach(item -> idAndbillDataMap.put(item.getPkId(), item));
        return idAndbillDataMap;
    }

    /**
     * With row statistics on, each successful pk counts its bill's row span, so a bill with start
     * 5 and end 7 adds 3, and pks with no bill are skipped; otherwise each successful pk counts
     * once.
     */
    public static int getSuccessedBillCount(List<Object> successPkids, ImportContext importContext, Map<Object, ImportBillData> idAndbillDataMap) {
        if (importContext.isEnableRowStatistics()) {
            // AtomicInteger serves as a mutable counter that the lambda below can update.
            AtomicInteger count = new AtomicInteger();
            successPkids.forEach(pkid -> {
                ImportBillData billData = idAndbillDataMap.get(pkid);
                if (billData != null) {
                    count.addAndGet(billData.getEndIndex() - billData.getStartIndex() + 1);
                }
            });
            return count.get();
        }
        return successPkids.size();
    }

}
