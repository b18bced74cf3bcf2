/*
 * Runs as a worker thread that takes imported rows from the wait-instore queue and hands them to
 * operation tasks on child threads, in batches sized by a DataFlowSuggester. call first builds the
 * entity-sheet map, the operate options, blank entity objects and a combo lookup table. It then
 * loops until the import stops or the worker ends: it lets the suggester retune, pauses while
 * running children meet the suggested thread count, and fetches a batch. With more than one
 * effective sheet, rows go into a bounded queue per sheet that is submitted once it fills a batch
 * or the worker ends; otherwise the batch goes straight out. submitToCallOpTask chooses multi-row,
 * delete or single-row tasks, all sharing childThreadMonitor and dataCanStopFlag.
 */
package kd.hr.impt.core.save;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

public class InstoreDispatcher extends ImportWorker {
    private static Log log = LogFactory.getLog(InstoreDispatcher.class);
    /**
     * Shared with every submitted task. If it is still zero or below when end runs, the user can
     * no longer terminate the import.
     */
    protected AtomicInteger dataCanStopFlag = new AtomicInteger(0);//是否可以中止flag
    /**
     * Row is the blank-object key and column is the property name; each cell maps a combo label in
     * the current locale to its stored value.
     */
    protected Table<String, String, Map<String, String>> comboItems = HashBasedTable.create();
    /**
     * One bounded queue per sheet name, created lazily by groupImportBillData and used only when
     * more than one sheet is effective.
     */
    protected Map<String, ImportQueue<ImportBillData>> groupImportBillData = Maps.newHashMapWithExpectedSize(6);
    /**
     * Set the first time rows are prepared for submission, not when the worker starts.
     */
    protected Date callopStartTime;
    protected int workerMaxThread;//工作线程最大值
    /**
     * Created and seeded in the constructor; setSuggester can replace it.
     */
    protected DataFlowSuggester suggester;//数据流调节器

    public Date getCallopStartTime() {
        return callopStartTime;
    }


    /**
     * Starts with one permit. waiteInitEntityBlankDynamicObject takes it, fills
     * entityBlankDynamicObject, then gives it back.
     */
    protected Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(1);
    /**
     * Keyed by form id; each value is a new model data entity with its top-level entry rows
     * removed.
     */
    protected Map<String, DynamicObject> entityBlankDynamicObject = Maps.newHashMapWithExpectedSize(6);

    /**
     * Entity id to sheet name, inverted from the context's sheet-entity map.
     */
    protected Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(6);//sheet与entity转换 可能有多个sheet对应同一个entity


    public InstoreDispatcher(ImportStart importStart, int workerMaxThread) {
        this(InstoreDispatcher.class.getSimpleName(), importStart, workerMaxThread);
    }

    /**
     * Reads from the import's wait-instore queue with a pool of workerMaxThread. The suggester is
     * seeded from the total row count before the thread runs.
     */
    public InstoreDispatcher(String name, ImportStart importStart, int workerMaxThread) {
        super(name, importStart, importStart.getWaitInStoreQueue(), null, workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        this.suggester = new DataFlowSuggester(importStart, this.workerMaxThread);
        this.suggester.initDataFlowSuggest();
    }


    public int getWorkerMaxThread() {
        return this.workerMaxThread;
    }

    public Table<String, String, Map<String, String>> getComboItems() {
        return comboItems;
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public DataFlowSuggester getSuggester() {
        return suggester;
    }

    public void setSuggester(DataFlowSuggester suggester) {
        this.suggester = suggester;
    }

    public Map<String, DynamicObject> getEntityBlankDynamicObject() {
        return entityBlankDynamicObject;
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    @Override
    public Object call() {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        // initComboItems reads the blank objects built by waiteInitEntityBlankDynamicObject, so it
        // must come after it. Any setup failure is logged, written to the import error log and
        // interrupts the main thread.
        try {
            initEntitySheetMap();
            setOperateOption();
            waiteInitEntityBlankDynamicObject();
            initComboItems();
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }

        while (!importStart.isStoped() && !isEnd) {
            try {
                // Retuning at the top of each pass means the batch size and thread check below use
                // the latest timing samples.
                suggester.runDataFlowSuggest();
                // 运行中的子线程已达建议线程数时等待
                if (suggester.getSuggestThreads() <= childThreadMonitor.get()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        log.error(e);
                    }
                    continue;
                }
                int suggestBatchSize = suggester.getSuggestBatchSize();
                List<ImportBillData> tempBilldatas = getBatchData(suggestBatchSize);
                log.info(name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                //判断是否分入组
                List<String> effectSheetNames = importStart.getImportContext().getEffectSheetNames();
                // Grouping applies only with more than one effective sheet; a single sheet, or
                // none, is submitted directly.
                if (CollectionUtils.isNotEmpty(effectSheetNames) && effectSheetNames.size() > 1) {
                    //分组
                    groupImportBillData(tempBilldatas);
                    Iterator<Map.Entry<String, ImportQueue<ImportBillData>>> iterator = groupImportBillData.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ImportQueue<ImportBillData>> next = iterator.next();
                        ImportQueue<ImportBillData> dataQueue = next.getValue();
                        // Every sheet queue is offered each pass, but submitTask sends nothing
                        // until a queue holds a full batch or the worker has ended.
                        submitTask(dataQueue, suggestBatchSize);
                    }
                } else {
                    if (callopStartTime == null) {
                        callopStartTime = new Date();
                    }
                    // An empty fetch simply starts the next pass. A non-empty batch is sent under
                    // the entity id of its first row.
                    if (tempBilldatas.size() > 0) {
                        submitToCallOpTask(tempBilldatas.get(0).getMainEntityId(), tempBilldatas);
                        continue;
                    }
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                // A failure in one pass is logged and interrupts the main thread; the loop
                // condition then decides whether to go on.
                interruptMainThread();
            }

        }
        // end must run before the expense statistic is recorded, so the recorded time includes end
        // as well.
        end();
        importStart.getMonitor().addExpenseStatistics(this.getName(), (System.currentTimeMillis() - start), true);

        return null;
    }


    @Override
    protected void end() {
        // If no task raised dataCanStopFlag above zero, the context is marked not terminable, and
        // the hies app cache stores canotstop under this task's import status path.
        if (this.dataCanStopFlag.get() <= 0) {//不可停止
            importStart.getImportContext().setCanUserTerminate(false);
            IHRAppCache cache = HRAppCache.get("hies");
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), OprType.IMPORT.getValue(), "status"), "canotstop");
        }
        // The base end gets the pool size; afterwards, any thread waiting on importStart.syncLock
        // is woken.
        super.end(workerMaxThread);
        synchronized (importStart.syncLock) {
            importStart.syncLock.notify();
        }
        // Logs how many rows remain in each sheet queue when the worker finishes.
        if (groupImportBillData != null && groupImportBillData.size() > 0) {
            StringBuilder builder = new StringBuilder("groupImportBillData_queue_size,");
            groupImportBillData.values().forEach(queue ->
                    builder.append(queue.getName()).append("=").append(queue.getQueue().size()).append(",")
            );
            log.info(builder.toString());
        }
    }


    /**
     * After the worker ends, a non-empty queue is drained in full regardless of batch size. Before
     * that, a queue is drained only when it holds at least suggestBatchSize rows, and then exactly
     * that many. With a batch of 500, a queue of 1200 sends 500 and keeps 700, while a queue of
     * 300 waits for more rows or the end.
     */
    @ExcludeFromJacocoGeneratedReport
    protected void submitTask(ImportQueue<ImportBillData> dataQueue, int suggestBatchSize) {
        List<ImportBillData> dataCall = new ArrayList<>(0);
        int size = dataQueue.getQueue().size();
        //强制出库:判断是否已经结束 结束了则必须出队列
        if (isEnd && size > 0) {
            if (callopStartTime == null) {
                callopStartTime = new Date();
            }
            dataCall = new ArrayList<>(size);
            dataQueue.getQueue().drainTo(dataCall, size);
            log.info("submitTask_isEnd_dataCall.count=" + dataCall.size());
        }
        //常规 队列数据超过批次
        else if (size >= suggestBatchSize) {
            if (callopStartTime == null) {
                callopStartTime = new Date();
            }
            dataCall = new ArrayList<>(suggestBatchSize);
            dataQueue.getQueue().drainTo(dataCall, suggestBatchSize);
            log.info("submitTask_suggestBatchSize_dataCall.count=" + dataCall.size());
        }
        if (dataCall.size() > 0) {
            // Each queue holds one sheet's rows, so the first row's entity id is used for the
            // whole batch.
            String entityId = dataCall.get(0).getMainEntityId();
            submitToCallOpTask(entityId, dataCall);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected void submitToCallOpTask(String entityId, List<ImportBillData> dataCall) {
        // dataCall is changed in place, because split rows are removed from it through its
        // iterator, so the list passed in must support removal.
        log.info("submitToCallOpTask_dataCall.count=" + dataCall.size());
        ImportContext importContext = importStart.getImportContext();
        String entitytype = importContext.getTpl().getString("entitytype");
        String mainEntityId = importContext.getTpl().getString("entity.id");
        //多条数据入库 分拆
        List<ImportBillData> hasChildDatas = new LinkedList<>();
        // Splitting applies to MESS, or to MEMS needing relation instore when the batch's entity
        // matches the template's main entity, compared without case.
        if ("MESS".equals(entitytype) || ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS() && entityId.equalsIgnoreCase(mainEntityId))) {
            //任意子实体有多行数据 则分拆出来 改为多条提交
            Iterator<ImportBillData> iterator = dataCall.iterator();
            while (iterator.hasNext()) {
                ImportBillData next = iterator.next();
                // Rows whose data holds more than one entry leave dataCall and go together to one
                // multi-operation task. For example, 50 rows where 3 hold several entries become a
                // multi task of 3 and a single task of 47.
                if (next.getData().size() > 1) {
                    hasChildDatas.add(next);
                    iterator.remove();
                }
            }
        }
        if (hasChildDatas.size() > 0) {
            log.info("submitToCallOpTask_CallMultiOperationTask_dataCall.count=" + hasChildDatas.size());
            // isEnableBatchMultiCallOp picks the batch form of the multi-operation task; both
            // forms get the same arguments.
            Callable<Object> task = importContext.isEnableBatchMultiCallOp() ? new CallBatchMultiOperationTask(hasChildDatas, importStart, this, childThreadMonitor, dataCanStopFlag) : new CallMultiOperationTask(hasChildDatas, importStart, this, childThreadMonitor, dataCanStopFlag);
            super.submitWithTimeOut(task);
        }

        if (dataCall.size() > 0) {
            //提交任务
            String importtype = importStart.getImportContext().getTpl().getString("importtype");
            Callable<Object> task;
            // The remaining rows form one task: a delete task when the template's importtype is
            // delete, otherwise a single-operation task.
            if ("delete".equals(importtype)) {
                log.info("submitToCallOpTask_CallDeleteOperationTask_dataCall.count=" + dataCall.size());
                task = new CallDeleteOperationTask(dataCall, importStart, entityId, this, childThreadMonitor, dataCanStopFlag);
            } else {
                log.info("submitToCallOpTask_CallSingleOperationTask_dataCall.count=" + dataCall.size());
                task = new CallSingleOperationTask(dataCall, importStart, entityId, this, childThreadMonitor, dataCanStopFlag);
            }
            super.submitWithTimeOut(task);
        }
    }

    /**
     * 分组 在sheet超过一个的情况下 提供多个分组 使sheet并行处理
     * 一个队列表示一个sheet (sheet交叉依赖排序之后,一个sheet对应一个实体,但一个实体可能对应多个sheet)
     *
     * @param importBillDataList 待分组的导入数据
     */
    @ExcludeFromJacocoGeneratedReport
    protected void groupImportBillData(List<ImportBillData> importBillDataList) {
        // Each sheet queue holds at most 3000 rows. When putOnce returns false, a batch is
        // submitted from that queue to make room, and the row is offered once more.
        for (ImportBillData data : importBillDataList) {
            ImportQueue<ImportBillData> tempdataQueue = groupImportBillData.get(data.getSheetName());
            if (tempdataQueue == null) {
                tempdataQueue = new ImportQueue<>(name + "_groupQueue-".concat(data.getSheetName()), new LinkedBlockingQueue<>(3000), importStart);
                groupImportBillData.put(data.getSheetName(), tempdataQueue);
            }
            boolean result = tempdataQueue.putOnce(data);
            if (!result) {
                submitTask(tempdataQueue, suggester.getSuggestBatchSize());
                tempdataQueue.putOnce(data);
            }
        }
    }

    /**
     * 配置options
     */
    protected void setOperateOption() {
        // Builds the option only once; a context that already holds an operation parameter keeps
        // it.
        ImportContext importContext = importStart.getImportContext();
        if (importContext.getOpParam() != null) {
            return;
        }
        OperateOption option = OperateOption.create();
        String importtype = (String) importContext.getTpl().get("importtype");
        // Template import types map to option values: update becomes override, updateandnew
        // becomes overridenew, and any other value passes through unchanged.
        switch (importtype) {
            case "update":
                importtype = "override";
                break;
            case "updateandnew":
                importtype = "overridenew";
                break;
            default://new
                break;
        }
        option.setVariableValue("importtype", importtype);
        // Each flag below is passed as the string true; they mark the operation as a datasource
        // import and skip warnings, interaction and data permission checks.
        option.setVariableValue("autogeneratebillno", String.valueOf(true));
        //为走一些特殊处理 使用与操作日志面板 区别于原生导入
        option.setVariableValue("currbizappid", importStart.getImportContext().getAppId());
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));
        importContext.setOpParam(option);
    }

    /**
     * 等待 ImportDispatcher初始化 entityBlankDynamicObject 初始化名义数据
     *
     * @throws InterruptedException 等待被中断
     */
    protected void waiteInitEntityBlankDynamicObject() throws InterruptedException {
        //等待名义数据初始化完成
        if (!entityBlankDynamicObjectSemaphore.tryAcquire(20, TimeUnit.MINUTES)) {
            // Reached when the permit was not free within 20 minutes, so no blank objects are
            // built and no permit is released.
            throw new KDException(new ErrorCode("902", "waiteInitEntityBlankDynamicObject_timeout."));
        }
        // For each form view, resets the model to new blank data under the web-API init flag, then
        // removes entry rows except subentries. The resulting entity is stored by form id.
        Map<String, IFormView> formIdEntityFormViewMap = importStart.getImportContext().getFormIdEntityFormViewMap();
        Iterator<Map.Entry<String, IFormView>> iterator = formIdEntityFormViewMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IFormView> next = iterator.next();
            IDataModel model = next.getValue().getModel();
            model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
            model.beginInit();
            model.createNewData();
            model.endInit();
            model.getDataEntityType().getAllEntities().values().forEach(enti -> {
                if (enti instanceof EntryType && !(enti instanceof SubEntryType)) {//删除所有主的分录数据 ，保留子的数据 和单身数据
                    // A failed delete for one entry is logged and the remaining entries are still
                    // processed.
                    try {
                        model.deleteEntryData(enti.getName());
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            });
            entityBlankDynamicObject.put(next.getKey(), model.getDataEntity());
        }
        // Released only after every form view has been processed.
        entityBlankDynamicObjectSemaphore.release();
    }

    /**
     * combo下拉框 备好
     */
    protected void initComboItems() {
        // Scans header properties and, one level down, the row properties of each entry property;
        // deeper subentry properties are not read. A later combo with the same property name under
        // one key replaces the earlier map, and a repeated label keeps the last value.
        Iterator<Map.Entry<String, DynamicObject>> iterator = entityBlankDynamicObject.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> next = iterator.next();
            DynamicObjectType dynamicObjectType = next.getValue().getDynamicObjectType();
            dynamicObjectType.getProperties().forEach(prop -> {
                if (prop instanceof ComboProp) {
                    Map<String, String> itmes = new HashMap<>(16);//枚举本地化value-key
                    comboItems.put(next.getKey(), prop.getName(), itmes);
                    ComboProp temp = (ComboProp) prop;
                    for (ValueMapItem item : temp.getComboItems()) {
                        itmes.put(item.getName().getLocaleValue(), item.getValue());
                    }
                } else if (prop instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) prop;
                    entryProp.getDynamicCollectionItemPropertyType().getProperties().forEach(prop2 -> {
                        if (prop2 instanceof ComboProp) {
                            Map<String, String> itmes = new HashMap<>(16);//枚举本地化value-key
                            comboItems.put(next.getKey(), prop2.getName(), itmes);
                            ComboProp temp = (ComboProp) prop2;
                            for (ValueMapItem item : temp.getComboItems()) {
                                itmes.put(item.getName().getLocaleValue(), item.getValue());
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * 构建实体-sheet 关联 常规是一个实体对应多个sheet 分录实体有多个sheet数据
     * 为了整理数据 我们需要以sheet为installBillSHeet作为唯一标识进行处理
     */
    protected void initEntitySheetMap() {
        // When several sheets map to one entity, the sheet iterated last is kept for that entity.
        Iterator<Map.Entry<String, String>> iterator = importStart.getImportContext().getSheetEntityMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            entitySheetMap.put(next.getValue(), next.getKey());
        }
    }


}
