/*
 * Reads the temp-store queue in batches of up to 3000 bill rows until the import stops or isEnd is
 * set, and feeds each batch to AlgoManager, which builds a data set per sheet. When more than one
 * sheet is in effect, rows are first split into bounded per-sheet queues. After input ends it
 * builds the data sets, fires the afterDataTempStore plugin event on copies and then takes one
 * exit: stop, skip storing on row errors in serial mode, relate multi-entity data, hand copies to
 * a custom-instore plugin, or submit one PutTempDataToOutQueueTask per sheet. Every exit ends the
 * worker and closes all data sets.
 */
package kd.hr.impt.core.tempstore;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterDataTempStoreArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.CustomInstoreDispatcher;
import kd.hr.impt.core.tempstore.algo.AlgoManager;

/**
 *
 * @Desc : 暂存构建OA，拆单
 */
public class TempStoreDispatcher extends ImportWorker {

    private static Log log = LogFactory.getLog(TempStoreDispatcher.class);

    /**
     * Static, so every dispatcher in the JVM shares it. The stop exits and the normal exit of
     * call() reset it to false; the serial-error exit does not.
     */
    public static volatile boolean hasExtentColum = false;



    /**
     * key: 表单id, val: 分录字段1,分录字段2,
     */
    private Map<String,String> entityEntryFields;

    private AlgoManager algoManager;

    /**
     * Holds one bounded queue per sheet name, created on first use by groupImportBillData and
     * drained after each multi-sheet batch.
     */
    protected Map<String, ImportQueue<ImportBillData>> groupImportBillData = Maps.newHashMapWithExpectedSize(6);

    /**
     * Stays an empty map unless there are row errors and multi-entity relation is needed. In that
     * case it is replaced by the result of validateRelationEntityData.
     */
    private Map<String, Set<Integer>> validatefailedBillDatasForMEMS = Maps.newHashMapWithExpectedSize(6);

    public TempStoreDispatcher(ImportStart importStart) {
        // The temp-store queue is this worker's input and the wait-in-store queue its output, with
        // the configured maximum thread count.
        super(TempStoreDispatcher.class.getSimpleName(), importStart, importStart.getTempStoreQueue(), importStart.getWaitInStoreQueue(), MCConfigConstant.getWorkerMaxThread());
        this.algoManager = new AlgoManager(importStart);
    }
    
    public AlgoManager getAlgoManager() {
        return this.algoManager;
    }

    public Map<String,String> getEntityEntryFields(){
        return this.entityEntryFields;
    }
    
    public Map<String, Set<Integer>> getValidatefailedBillDatasForMEMS() {
        return validatefailedBillDatasForMEMS;
    }

    @Override
    public Object call() {
        long start  = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        ImportContext importContext = importStart.getImportContext();

        // 主表实体,主实体(多值记录)
        try {
            // If this fails, the error is logged and the main thread is interrupted, but the read
            // loop below still runs.
            initEntityEntryFields();
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }
        // Each pass takes one batch. An exception in a pass is logged and interrupts the main
        // thread, and the loop keeps going until stop or end.
        while (!importStart.isStoped() && !isEnd) {
            try {
                List<ImportBillData> tempBilldatas = super.getBatchData(3000);
                log.info(name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                List<String> effectSheetNames = importStart.getImportContext().getEffectSheetNames();
                // An empty or single-sheet list sends the whole batch straight to AlgoManager. An
                // empty batch is skipped there, while submitTask skips empty sheet queues itself.
                if(CollectionUtils.isNotEmpty(effectSheetNames) && effectSheetNames.size() > 1) {
                    groupImportBillData(tempBilldatas);
                    Iterator<Entry<String, ImportQueue<ImportBillData>>> iterator = groupImportBillData.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, ImportQueue<ImportBillData>> next = iterator.next();
                        ImportQueue<ImportBillData> dataQueue = next.getValue();
                        // Each sheet queue is drained after every batch, so rows reach AlgoManager
                        // grouped by sheet.
                        submitTask(dataQueue);
                    }
                }else{
                    if (tempBilldatas.size() > 0) {
                        algoManager.createDataSetBuilder(tempBilldatas);
                        getAlgoManager().save(tempBilldatas);
                    }
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                super.interruptMainThread();
            }
        }

        try {
            printGroupImportBillData();
            long start2 = System.currentTimeMillis();
            // This runs only once input is finished, since the data sets must hold every saved
            // row.
            algoManager.buildDataSet();
            importStart.getMonitor().addExpenseStatistics("buildDataSet", System.currentTimeMillis() - start2, true);
            log.info("algoManager.buildDataSet_finished.");
            // 进来得时候才判断主实体下有没有字段,有的话才处理抛到下游.
            algoManager.setMainEntityHasData(isMainEntityHasData());

            // Plugins see copies of the data sets, so the originals stay usable for the steps
            // below.
            afterDataTempStore();
            if (importStart.isStoped()) {
                super.end();
                hasExtentColum = false;
                algoManager.getDataSetMap().values().forEach(dataSet -> dataSet.close());
                return null;
            }

            ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext.getImportLog().getRowErrors();
            // Row errors gathered during temp storage decide whether relation validation runs and,
            // in serial mode, whether anything is stored.
            if (!rowErrors.isEmpty()) {
                if (importContext.isNeedRelationInStoreForMEMS() && algoManager.isMainEntityHasData()) {
                    validatefailedBillDatasForMEMS = EntityRelationInStoreService.validateRelationEntityData(
                        algoManager.getDataSetMap(), importContext.getTpl(), this);
                }
                //串行跳出不存储
                if (importContext.isSerialModel() && !importContext.issMPartInstore()) {
                    // Besides closing, this wakes any thread waiting on importStart.syncLock,
                    // because this exit skips the normal end path.
                    algoManager.getDataSetMap().values().forEach(dataSet -> dataSet.close());
                    super.end();
                    synchronized (importStart.syncLock) {
                        importStart.syncLock.notifyAll();
                    }
                    return null;
                }
            }
            // A second stop check, since validation or the plugin event may take long enough for
            // the import to be stopped.
            if (importStart.isStoped()) {
                super.end();
                hasExtentColum = false;
                algoManager.getDataSetMap().values().forEach(dataSet -> dataSet.close());
                return null;
            }
            if (importContext.isNeedRelationInStoreForMEMS() && algoManager.isMainEntityHasData()) {
                MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
                // Free heap in MB is (max - used) / 1024 / 1024. For example, a max of 4096 MB
                // with 2500 MB used gives 1596, which allows the join path when the total bill
                // count is at most 200000.
                long freeMemorySize = ((heapMemoryUsage.getMax() - heapMemoryUsage.getUsed()) / 1024) / 1024;
                importStart.getMonitor().getImportTrace().getMems().put("relateTempData_start_HMF", freeMemorySize);
                // 内存小于1048MB或总数量大于20w,分批次执行
                if (freeMemorySize >= 1048 && importContext.getTotalBillCount() <= 200000) {
                    // 内存足够的话,使用最高效率暂存方式
                    EntityRelationInStoreService.relateTempDataByJoin(algoManager.getDataSetMap(), importContext.getTpl(), this);
                } else {
                    // Chosen when free heap is under 1048 MB or there are more than 200000 bills.
                    EntityRelationInStoreService.relateTempDataByNestLoop(algoManager.getDataSetMap(), importContext.getTpl(), this);
                }
                importStart.getMonitor().getImportTrace().getMems().put("relateTempData_end_HMF", freeMemorySize);
            } else {
                // 判断是否使用特定业务插件处理入库数据，是的话传递数据到特定业务插件处理
                if (importContext.getCustomInstoreParam() != null) {
                    beforeTempStoreInstore();
                } else {
                    // One task per sheet key is submitted with a timeout. Each task releases the
                    // child semaphore when it finishes.
                    Iterator<Entry<String, DataSet>> iterator = algoManager.getDataSetMap().entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, DataSet> next = iterator.next();
                        super.submitWithTimeOut(new PutTempDataToOutQueueTask(next.getKey(), importStart, this, childThreadMonitor));
                    }
                    // 多线程去处理所有sheet
                }
            }
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }

        // Normal and exception exits both reach this cleanup, so data sets are closed even after a
        // failure above.
        super.end();
        hasExtentColum = false;
        algoManager.getDataSetMap().values().forEach(dataSet -> dataSet.close());
        importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    /**
     * Only as many rows as the queue held at the start are drained, so rows added meanwhile stay
     * for a later call. If nothing was drained, AlgoManager is not called.
     */
    private void submitTask(ImportQueue<ImportBillData> dataQueue) {
        int size = dataQueue.getQueue().size();
        List<ImportBillData> dataCall = new ArrayList<>(size);
        dataQueue.getQueue().drainTo(dataCall, size);
        if (dataCall.size() == 0) {
            return;
        }
        log.info("submitTask__dataCall.count=" + dataCall.size());
        algoManager.createDataSetBuilder(dataCall);
        getAlgoManager().save(dataCall);
    }

    /**
     * Each sheet gets its own queue of capacity 3000 on first sight. For example, the 3001st row
     * for a sheet finds its queue full, so putOnce returns false, the 3000 queued rows are saved
     * through submitTask and the row is then put into the emptied queue.
     */
    private void groupImportBillData(List<ImportBillData> importBillDataList) {
        for (ImportBillData data : importBillDataList) {
            ImportQueue<ImportBillData> tempdataQueue = groupImportBillData.get(data.getSheetName());
            if (tempdataQueue==null) {
                tempdataQueue = new ImportQueue<>(name + "_groupQueue-".concat(data.getSheetName()),
                    new LinkedBlockingQueue<>(3000), importStart);
                groupImportBillData.put(data.getSheetName(),tempdataQueue);
            }
            // 队列已满时先提交队列中的数据再放入
            boolean result = tempdataQueue.putOnce(data);
            if(!result) {
                submitTask(tempdataQueue);
                tempdataQueue.putOnce(data);
            }
        }
    }
    /**
     * For each form id, the entry property names of the form's main entity type are joined with a
     * trailing comma, for example "a,b,". A form with no entry properties gets an empty string.
     * The map is rebuilt on each call.
     */
    private void initEntityEntryFields() {
        Map<String, IFormView> formIdEntityFormViewMap = importStart.getImportContext().getFormIdEntityFormViewMap();
        entityEntryFields = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
        Iterator<Entry<String, IFormView>> iterator = formIdEntityFormViewMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, IFormView> next = iterator.next();
            StringBuilder builder = new StringBuilder();
            MainEntityType dataEntityType = next.getValue().getModel().getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            properties.forEach(pro -> {
                if (pro instanceof EntryProp) {
                    builder.append(pro.getName()).append(",");
                }
            });
            entityEntryFields.put(next.getKey(), builder.toString());
        }
    }

    /**
     * Each data set is copied so plugin code can read its own copy without consuming the data sets
     * later used for storing. The sheet-to-entity map is cloned by a JSON round trip, so plugin
     * changes do not reach the context.
     */
    private void afterDataTempStore() {
        ImportContext importContext = importStart.getImportContext();
        Map<String, DataSet> dataSetMap = algoManager.getDataSetMap();
        Iterator<Entry<String, DataSet>> iterator = dataSetMap.entrySet().iterator();
        Map<String, DataSet> datas = Maps.newHashMapWithExpectedSize(dataSetMap.size());
        while (iterator.hasNext()) {
            Entry<String, DataSet> next = iterator.next();
            datas.put(next.getKey(), next.getValue().copy());
        }
        AfterDataTempStoreArgs args = new AfterDataTempStoreArgs(importContext);
        String json = JSONObject.toJSONString(importContext.getSheetEntityMap());
        Map<String, String> clone = JSONObject.parseObject(json, new TypeReference<Map<String, String>>() {
        }, new Feature[0]);
        args.setSheetEntityMap(clone);
        args.setDatas(datas);
        args.setImportLog(importContext.getImportLog());
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDataTempStore", args);
    }

    /**
     * It builds the same data-set copies and cloned sheet map as afterDataTempStore, and also
     * passes this dispatcher. The CustomInstoreDispatcher is looked up among the workers by its
     * simple class name. Its sync semaphore is attached only in sync mode and its group semaphore
     * only in group mode.
     */
    private void beforeTempStoreInstore() {
        ImportContext importContext = importStart.getImportContext();
        Map<String, DataSet> dataSetMap = algoManager.getDataSetMap();
        Iterator<Entry<String, DataSet>> iterator = dataSetMap.entrySet().iterator();
        Map<String, DataSet> datas = Maps.newHashMapWithExpectedSize(dataSetMap.size());
        while (iterator.hasNext()) {
            Entry<String, DataSet> next = iterator.next();
            datas.put(next.getKey(), next.getValue().copy());
        }
        BeforeTempStoreInstoreArgs args = new BeforeTempStoreInstoreArgs(importContext);
        String json = JSONObject.toJSONString(importContext.getSheetEntityMap());
        Map<String, String> clone = JSONObject.parseObject(json, new TypeReference<Map<String, String>>() {
        }, new Feature[0]);
        args.setSheetEntityMap(clone);
        args.setDatas(datas);
        args.setDispatcher(this);
        CustomInstoreDispatcher customInstoreDispatcher = (CustomInstoreDispatcher)importStart.getWorkers().get(CustomInstoreDispatcher.class.getSimpleName());
        if (importContext.getCustomInstoreParam().isSync()) {
            args.setSyncSemaphore(customInstoreDispatcher.getSyncSemaphore());
        }
        if (importContext.getCustomInstoreParam().isGroup()) {
            args.setGroupSemaphore(customInstoreDispatcher.getGroupSemaphore());
        }
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeTempStoreInstore", args);
    }

    /**
     * Logs the remaining size of each sheet queue as name=size pairs. Nothing is logged when no
     * per-sheet queue was created.
     */
    private void printGroupImportBillData() {
        if (groupImportBillData != null && groupImportBillData.size() > 0) {
            StringBuilder builder = new StringBuilder("groupImportBillData_queue_size,");
            groupImportBillData.values().forEach(queue -> {
                builder.append(queue.getName()).append("=").append(queue.getQueue().size()).append(",");
            });
            log.info(builder.toString());
        }
    }

    /**
     * 主实体有数据
     */
    private boolean isMainEntityHasData() {
        // The sheet-to-entity map is reversed to find the sheet of the template's main entity. The
        // result is true only if a data set was built for that sheet.
        DynamicObject tpl = importStart.getImportContext().getTpl();
        String mainEntityId = tpl.getString("entity.id");
        Map<String, String> entitySheetMap = MethodUtil.reversalMap(importStart.getImportContext().getSheetEntityMap());
        if (algoManager.getDataSetMap().containsKey(entitySheetMap.get(mainEntityId))) {
            return true;
        }
        return false;
    }

}
