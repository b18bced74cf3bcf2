/*
 * Runs one import task as a Callable. It rebuilds the request context from the parameter map,
 * fills a fresh ImportContext with template, file, sheet and option data, loads user plugins, and
 * then calls ImportStart.start, whose workers include a Monitor and a Parser. Before the template
 * is loaded, the file download is submitted to the ImportStart pool behind the parser's download
 * semaphore. In the finally block it waits for the store workers, writes a result map to the
 * "hies" app cache, reports 100% progress, updates the task row, fires afterImportComplete and
 * writes an operation log. The shared counter goes up on entry and down on exit, and one permit
 * goes back to the dispatcher's child-thread semaphore.
 */
package kd.hr.impt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.ImportContextArgsDto;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;

/**
 * 分布式导入工人
 */
public class BigExcelImportTask implements Callable<Object> {

    private static final Log logger = LogFactory.getLog(BigExcelImportTask.class);

    /**
     * Shared counter of tasks currently inside call: it is incremented as the first statement and
     * decremented in the innermost finally.
     */
    private AtomicInteger childThreadMonitor;
    /**
     * Used here only to release one permit of its child-thread semaphore when call ends.
     */
    private ImportTaskDispatcher dispatcher;
    /**
     * Input map read by key throughout call and recordTraceLog; the "requestContext" entry is
     * removed from it before the map is logged as JSON.
     */
    private Map<String, Object> params;

    /**
     * Stores the references as given; the map and counter stay shared with the caller.
     */
    public BigExcelImportTask(Map<String, Object> params,
                              ImportTaskDispatcher dispatcher,
                              AtomicInteger childThreadMonitor) {
        this.childThreadMonitor = childThreadMonitor;
        this.dispatcher = dispatcher;
        this.params = params;
    }

    /**
     * Always ends by returning null; results are reported through the app cache, the task row and
     * the plugin event rather than through the return value.
     */
    @Override
    public Object call() throws Exception {
        // Incremented before any work so the matching decrement in the innermost finally balances
        // it on every path out of call.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();

        // Created outside the try so the catch blocks and finally can read its terminator flags
        // and counters.
        ImportContext importContext = new ImportContext();
        importContext.setRecoveryTask((Boolean) params.get("isRecoveryTask"));
        ImportStart importStart = new ImportStart(importContext);
        try {
            Long taskPkId = (Long) params.get("taskPkId");

            // The Monitor is registered before recordTraceLog, which writes into
            // importStart.getMonitor().
            Monitor monitor = new Monitor(importStart);
            importStart.getWorkers().put(monitor.getName(), monitor);

            // step 1 : 初始化 rc、记录关键日志、更新任务状态
            recordTraceLog(importStart, params, start);

            // The context arrives either as a RequestContext object or as its JSON text; both
            // branches install it as the current thread's context.
            Object sourceRc = params.remove("requestContext");
            if (sourceRc instanceof RequestContext) {
                RequestContext.set((RequestContext) sourceRc);
            } else {
                RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
            }

            // debug 增加 traceId
            MethodUtil.syncRequestTraceId(RequestContext.get());
            // Trace map that later also receives serialModel, sMPartInstore, the terminator flags
            // and sheetDataSize.
            ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
            other.put("traceId", RequestContext.get().getTraceId());

            logger.info("BigExcelImportTask_started!trace_id=" + RequestContext.get().getTraceId() + ",params=" + JSONObject.toJSONString(params));

            importContext.setRc(RequestContext.get());

            // The task row is updated here, before any template or file data is read.
            TaskService.updateTaskAFOOTStatus(taskPkId);

            // step 2 : 读取基础数据
            importContext.setFilePath((String) params.get("fileUrl"));

            // The parser must be in the workers map before asyncDownloadFile, which looks it up by
            // Parser.class.getSimpleName().
            Parser parser = new Parser(importStart);
            importStart.getWorkers().put(parser.getName(), parser);

            // Can block on the download semaphore; an InterruptedException there reaches the
            // InterruptedException handler below.
            asyncDownloadFile(importStart);

            initGlobalSysParam(importContext);

            importContext.setImportLog(new ImportLog());
            importContext.setTaskPkId(taskPkId);
            // The id arrives as a String; a non-numeric value throws NumberFormatException, which
            // the Throwable handler catches.
            importContext.setTplPkid(Long.parseLong((String) params.get("tplpkid")));
            // getTpl needs the id set just above, and the template-derived settings that follow,
            // initEntityCofigInfo and initUserPlugin all read the loaded template, so this order
            // must be kept.
            importContext.setTpl(getTpl(importStart));
            importContext.setTplFieldConfig(ImportUtil.getTplFieldConfig(importContext.getTpl()));
            importContext.setEntityBdFieldMainPropName(MethodUtil.initEntityF7MainPropName(importContext.getTpl()));
            importContext.setExtOption(initExtOption(params, importContext.getTpl()));
            importContext.setNeedRelationInStoreForMEMS(HIESUtil.needRelationInStoreForMEMS(importContext.getTpl()));
            // Only the string "concurrent" selects parallel mode; see initSerialModel.
            importContext.setSerialModel(initSerialModel(params.get("serialModel")));
            importContext.setsMPartInstore(Boolean.parseBoolean((String) params.get("sMPartInstore")));
            importContext.setAppId((String) params.get("appId"));
            importContext.setServiceAppId((String) params.get("ServiceAppId"));
            importContext.setMainFormId((String) params.get("formId"));
            importContext.setPageId((String) params.get("pageId"));

            Object fileSize = params.get("fileSize");
            // Accepts either a number or its text: an Integer 2048 becomes "2048" and then 2048L,
            // while a missing entry becomes "null" and fails parsing.
            importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));

            importContext.setFileName((String) params.get("fileName"));
            initEntityCofigInfo(importContext, importStart);

            // Sheet mappings, row counts and effective sheet names are each passed as JSON text
            // and parsed into raw Map or List types.
            importContext.setSheetEntityMap(JSONObject.parseObject((String) params.get("sheetEntityMap"), Map.class));
            importContext.setSheetRowCountMap(JSONObject.parseObject((String) params.get("sheetCountRow"), Map.class));
            importContext.setEffectSheetNames(JSONObject.parseObject((String) params.get("effectSheetNames"), List.class));
            importContext.setTotalRowCount((Integer) params.get("totalRow"));

            // Keeps the extension with its dot, for example "/tmp/data.xlsx" gives ".xlsx"; a path
            // without a dot makes substring(-1) throw.
            importContext.setFileType(importContext.getFilePath().substring(importContext.getFilePath().lastIndexOf(".")));
            importContext.setEntityType(MetadataServiceHelper.getDataEntityType(importContext.getMainFormId()));

            other.put("serialModel", importContext.isSerialModel());
            other.put("sMPartInstore", importContext.issMPartInstore());

            // step 3 : 初始化用户扩展插件
            String importPlugins = (String) params.get("importPlugin");
            // Runs after initExtOption because it reads "extParam" from the ext options.
            initUserPlugin(importStart, importPlugins);

            // step 4 : 启动导入线程组
            importStart.start();

            // "finished" is written only when start returns normally; the interrupt path writes
            // "stop" instead.
            IHRAppCache cache = HRAppCache.get("hies");
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "finished");
        } catch (InterruptedException e) {
            // Records both terminator flags in the trace before ending the run, so the logs show
            // whether a user or the system stopped it.
            logger.error("BigExcelImportTask_recievered_InterruptedException", e);
            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();
            importStart.getMonitor().getImportTrace().getOther().put("sysTerminator", sysTerminator);
            importStart.getMonitor().getImportTrace().getOther().put("userHasTerminator", userHasTerminator);
            if (importStart != null) {
                importStart.end(false);
                IHRAppCache cache = HRAppCache.get("hies");
                cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "stop");
                logger.info("BigExcelImportTask_user_normally_InterruptedException.");
            }
        } catch (Throwable e) {
            // Any other failure ends the run and marks it as a system termination, so saveTaskInfo
            // stores TERMINATED.
            logger.error("BigExcelImportTask_recievered_Exception", e);
            if (importStart != null) {
                importStart.end(false);
            }
            importStart.writeErrorLog(e);
            importContext.setSysTerminator(true);
        } finally {
            try {
                // 重置扩展列标记
                TempStoreDispatcher.hasExtentColum = false;
                // This runs even when setup failed early, so a failure before initExtOption makes
                // getExtOption return whatever the context had before. The resulting exception is
                // swallowed by the inner catch, and the statistics and task info below are then
                // skipped.
                importContext.getExtOption().put("userEndTime", System.currentTimeMillis());

                // step 5 : 记录统计信息到appcache
                collectAppCacheData(importStart, start);
                // Progress is reported as 100 on every path that reaches this point, including
                // failed and stopped runs.
                IEGlobalTaskUtil.feedbackProgress(String.valueOf(importContext.getTaskPkId()), 100, ImportCacheKeyType.IMPORT);

                // Adds this task's total elapsed time to the monitor before saveTaskInfo builds
                // the performance log from it.
                importStart.getMonitor().addExpenseStatistics(BigExcelImportTask.class, System.currentTimeMillis() - start, true);
                // saveTaskInfo catches its own errors and always returns its TaskInfo, so the log
                // lines below print whatever fields were filled before any failure.
                TaskInfo info = saveTaskInfo(importStart, start);

                ImportContextArgsDto dto = new ImportContextArgsDto(importContext);
                dto.setImportContext(importContext);
                // User plugins see the finished context, with final counters and terminator flags,
                // after the task row is updated.
                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterImportComplete", dto);

                logger.info("Systemerrlog->" + info.getSystemerrlog());
                logger.info("Performancelog->" + info.getPerformancelog());
                logger.info("Pluginrunlog->" + info.getPluginrunlog());

                OperateLogService.commonWriteLog(
                        ResManager.loadKDString("开始引入", "BigExcelImportTask_0", "hrmp-hies-import", new Object[0]),
                        ResManager.loadKDString("引入完成", "BigExcelImportTask_1", "hrmp-hies-import", new Object[0]),
                        importContext.getMainFormId(), importContext.getAppId());
            } catch (Throwable e1) {
                // Errors in the reporting steps are only logged, so the counter and semaphore
                // below are still handed back.
                logger.error("BigExcelImportTask_finally_error.", e1);
            } finally {
                // The counter and the dispatcher's semaphore are given back however the task ended.
                childThreadMonitor.getAndDecrement();
                dispatcher.getChildThreadSemaphore().release();
            }
        }

        // No value is returned to the caller.
        return null;
    }

    /**
     * 加载用户插件
     */
    private void initUserPlugin(ImportStart importStart, String importPlugins) {
        // Merges plugin names from the request, the template's "plugin" field, extParam and the
        // custom params, scoped to every entity in the template, and stores the resulting
        // instances.
        ImportContext importContext = importStart.getImportContext();
        String templatePlugins = importContext.getTpl().getString("plugin");
        List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(importContext.getTpl());
        List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.
                getHRImportPlugin(importPlugins, templatePlugins, null, (String) importContext.getExtOption().get("extParam"),
                        importContext.getCustomParams(), tplAllEntitys);
        importContext.setUserPluginInstances(hrImportPlugin);
    }

    /**
     * 计算导入的统计结果信息并保存到 AppCache,在上层由结果查询接口调用查询返回
     */
    private void collectAppCacheData(ImportStart importStart, long start) {

        // 这里必须先等待存储线程完成
        InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
        // Waits on the store dispatcher's worker count first so the counters read below are final;
        // this is skipped when no store dispatcher exists.
        if (instoreDispatcher != null) {
            instoreDispatcher.waiteChildFinished(instoreDispatcher.getWorkerMaxThread());
        }

        ImportContext importContext = importStart.getImportContext();
        // Each counter is read once as a snapshot, and every value except progress and the two
        // flags is stored as a String.
        int successedBillCount = importContext.getSuccessedBillCount().get();
        int finishedBillCount = importContext.getFinishedBillCount().get();
        int totalBillCount = importContext.getTotalBillCount();
        int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
        int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
        // Elapsed time is measured from the start of call, not from userStartTime.
        long spense = System.currentTimeMillis() - start;

        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);

        customData.put("spendTotalTime", String.valueOf(spense));
        customData.put("successedBillCount", String.valueOf(successedBillCount));
        customData.put("finishedBillCount", String.valueOf(finishedBillCount));
        customData.put("totalBillCount", String.valueOf(totalBillCount));
        customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
        customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));
        customData.put("progress", 100);
        // 终止状态，需要根据业务自行判断是 终止 还是 强制终止，因为强制结束可能发生在任意时刻
        boolean isSysTerminator = importContext.isSysTerminator();
        customData.put("sysTerminator", isSysTerminator);
        boolean userTerminator = importContext.isUserHasTerminator();
        customData.put("userHasTerminator", userTerminator);

        // String.valueOf turns a missing time into "null"; userEndTime is set in call's finally
        // just before this method runs.
        customData.put("userStartTime", String.valueOf(importContext.getExtOption().get("userStartTime")));
        customData.put("userEndTime", String.valueOf(importContext.getExtOption().get("userEndTime")));
        IHRAppCache cache = HRAppCache.get("hies");
        // Stored under the task's "result" cache key, next to the "status" key written by call.
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "result"), customData);
    }

    /**
     * 初始化导入的配置项
     */
    private Map<String, Object> initExtOption(Map<String, Object> map, DynamicObject tpl) {
        // A new map per task; "callopStandExpense" and "disableRepeatDataValidator" are fixed
        // defaults, and the two times and extParam come from the request.
        Map<String, Object> option = new HashMap<>();
        option.put("userStartTime", map.get("userStartTime"));
        option.put("extParam",  map.get("extParam"));
        option.put("callopStandExpense", 3000);
        option.put("disableRepeatDataValidator", false);
        String importtype = tpl.getString("importtype");

        // Only importtype "delete" selects the delete operation; any other value, null included,
        // selects "save".
        if ("delete".equals(importtype)) {
            option.put("submitOP", "delete");
        } else {
            option.put("submitOP", "save");
        }
        return option;
    }

    /**
     * 初始化提交服务的单据模式，true串行 false并行，默认true
     */
    private boolean initSerialModel(Object serialModel) {
        // Only the exact string "concurrent" returns false (parallel). null, "serial" or any other
        // value returns true.
        if (!"concurrent".equals(serialModel)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the storage order (main entity first, then related entities in template order), each
     * entity's unique-value setting, and the relation fields between related and main entities.
     */
    private void initEntityCofigInfo(ImportContext importContext, ImportStart importStart) {
        List<String> multiEntityDbTranSeq = Lists.newArrayListWithCapacity(6);
        Map<String, String> entityUniqueVal = Maps.newHashMapWithExpectedSize(6);

        // 处理存储顺序
        String mainEntityId = importContext.getTpl().getString("entity.id");
        String mainentityuniqueval = importContext.getTpl().getString("mainentityuniqueval");
        entityUniqueVal.put(mainEntityId, mainentityuniqueval);
        multiEntityDbTranSeq.add(mainEntityId);

        DynamicObjectCollection entityrelation = importContext.getTpl().getDynamicObjectCollection("entityrelation");
        Map<String, String> entityRelationField = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);

        // 收集主实体中所有的关联字段，用于一次性按条件查询
        Set<String> allRelatMainEntityFields = new HashSet<>();
        for (DynamicObject child : entityrelation) {
            String childId = child.getString("rentity.id");
            String entityuniqueval = child.getString("entityuniqueval");
            entityUniqueVal.put(childId, entityuniqueval);
            multiEntityDbTranSeq.add(childId);

            // 如果有关联信息： 主实体id->关联字段  子实体id->关联字段
            String relationleftprop = child.getString("relationleftprop");
            String relationrightprop = child.getString("relationrightprop");
            if (StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(relationrightprop)) {
                // Drops everything up to the first dot, so "entity.number" becomes "number"; a
                // name with no dot gives indexOf -1 plus 1 = 0 and stays unchanged.
                relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
                relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);
                // Each related entity maps to "leftField,rightField", for example "empid,id".
                entityRelationField.put(childId, relationleftprop + ',' + relationrightprop);
                // The main-entity side fields go into a set, so a field shared by several
                // relations appears once.
                allRelatMainEntityFields.add(relationrightprop);
            }
        }
        importContext.setEntityIdToUniqueValMap(entityUniqueVal);
        importContext.setMultiEntityDbTranSeq(multiEntityDbTranSeq);
        // The main entity's entry joins the set with commas in HashSet order; with no complete
        // relations it is an empty string.
        entityRelationField.put(mainEntityId, String.join(",", allRelatMainEntityFields));
        importContext.setEntityRelationField(entityRelationField);
        importStart.getMonitor().getImportTrace().getMems().put("entityRelationField", entityRelationField);
    }

    /**
     * 更新导入相关的统计信息到任务表
     */
    private TaskInfo saveTaskInfo(ImportStart importStart, long start) {
        // Created outside the try so a failure part way returns the fields filled so far instead
        // of throwing.
        TaskInfo info = new TaskInfo();
        try {
            ImportContext importContext = importStart.getImportContext();
            info.setId(importContext.getTaskPkId());
            info.setTotalamount(importContext.getTotalBillCount());
            info.setSucamount(importContext.getSuccessedBillCount().get());
            // Failures are total minus successes, so bills never processed also count: 120 total
            // with 100 successes gives 20.
            info.setFailamount(importContext.getTotalBillCount() - importContext.getSuccessedBillCount().get());
            // Both times must be present Longs; a missing start time fails on unboxing and ends in
            // the catch without updating the task row.
            Long starttime = (Long) importContext.getExtOption().get("userStartTime");
            Long endtime = (Long) importContext.getExtOption().get("userEndTime");
            //计算近似值即可
            info.setEtime(new Date(endtime));
            // Millisecond difference narrowed to int.
            info.setTotalcost((int) ((endtime - starttime)));
            info.setProgress(100);

            // 终止状态，需要根据业务自行判断是 终止 还是 强制终止，因为强制结束可能发生在任意时刻
            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();
            // A terminated task gets no result value; only finished tasks get SUCCESS or FAIL.
            if (sysTerminator || userHasTerminator) {
                info.setStatus(TaskState.TERMINATED);
            } else {
                info.setStatus(TaskState.FINISHED);
                // SUCCESS requires every bill to succeed: 50 of 50 succeeds, 49 of 50 fails, and 0
                // of 0 also counts as SUCCESS.
                if (importContext.getTotalBillCount() == importContext.getSuccessedBillCount().get()) {
                    info.setResult(TaskResult.SUCCESS);
                } else {
                    info.setResult(TaskResult.FAIL);
                }
            }
            //由用户发起的中断，记录时间
            if (userHasTerminator) {
                // The interrupt time is set only for user stops, and it is the current time, not
                // the moment the stop was requested.
                info.setInttime(new Date());
            }

            // 加上监控写日志线程的完成时间，近似于 spensTotalTime
            long spense = System.currentTimeMillis() - start;
            // Measured later than the BigExcelImportTask figure recorded in call, so it also
            // covers the time spent collecting results.
            importStart.getMonitor().addExpenseStatistics("total", spense, true);
            int successedBillCount = importStart.getImportContext().getSuccessedBillCount().get();
            int finishedBillCount = importStart.getImportContext().getFinishedBillCount().get();
            int totalBillCount = importStart.getImportContext().getTotalBillCount();
            int totalRowCount = importStart.getImportContext().getTotalRowCount();
            int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();

            // Counter snapshots are copied into the trace so that they appear alongside the
            // performance data.
            HashMap<String, Integer> billCount = importStart.getMonitor().getImportTrace().getBillCount();
            billCount.put("totalRowCount", totalRowCount);
            billCount.put("totalBillCount", totalBillCount);
            billCount.put("successedBillCount", successedBillCount);
            billCount.put("finishedBillCount", finishedBillCount);
            billCount.put("finishedValidateBillCount", finishedValidateBillCount);
            billCount.put("successedValidateBillCount", successedValidateBillCount);
            importStart.getMonitor().getImportTrace().getOther().put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());

            // 计算 monitor 所有节点耗费时间平均值，用于打日志
            importStart.getMonitor().computeAverageExpense();
            info.setPerformancelog(importStart.getMonitor().getPerformancelog());

            info.setSystemerrlog(SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));

            Map<String, Object> validataMap = Maps.newHashMapWithExpectedSize(3);
            validataMap.put("rows", importContext.getImportLog().getRowErrors());
            validataMap.put("errors", importContext.getImportLog().getErrorInfos());
            // Non-string map keys are written as strings, so the row-error map serializes as valid
            // JSON.
            info.setDatavalidlog(JSONObject.toJSONString(validataMap, SerializerFeature.WriteNonStringKeyAsString));

            StringBuilder str = new StringBuilder();
            // Plugin class names, each followed by a comma, for example "a.PluginA,b.PluginB,".
            importContext.getUserPluginInstances().forEach(pl -> {
                str.append(pl.getClass().getName());
                str.append(",");
            });
            info.setPluginrunlog(str.toString());

            // Currently carries only the validated-success count.
            Map<String, Object> extparamMap = Maps.newHashMapWithExpectedSize(16);
            extparamMap.put("successedValidateBillCount", successedValidateBillCount);
            info.setExtparam(JSONObject.toJSONString(extparamMap));

            TaskInfoHelper.doUpdate(info);
        } catch (Throwable e) {
            logger.error("saveTaskInfo_exception.", e);
        }
        return info;
    }

    /**
     * Loads the template by the id already in the context and records the load time under
     * "loadTpl".
     */
    private DynamicObject getTpl(ImportStart importStart) {
        long start = System.currentTimeMillis();
        DynamicObject tpl = TemplateConfService.load(importStart.getImportContext().getTplPkid());
        importStart.getMonitor().addExpenseStatistics("loadTpl", System.currentTimeMillis() - start, true);
        return tpl;
    }

    /**
     * Loads a single "hies_diaesysparam" record with a null filter array and keeps it on the
     * context.
     */
    private void initGlobalSysParam(ImportContext context) {
        QFilter[] qFilters = null;
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        context.setSysParam(sysparam);
    }

    /**
     * The permit is taken on the calling thread, so call blocks here when downloads are saturated;
     * the permit is released in the submitted task's finally, whether or not the download
     * succeeds.
     */
    private void asyncDownloadFile(ImportStart importStart) throws InterruptedException {
        ImportContext importContext = importStart.getImportContext();
        Parser parser = (Parser) importStart.getWorkers().get(Parser.class.getSimpleName());
        // 通过信号量 fileDownloadSemaphore 控制下载线程数
        parser.getFileDownloadSemaphore().acquire();
        importStart.getPool().submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                long start = System.currentTimeMillis();
                logger.info("asyncDownloadFileTask_started.");
                try {
                    MethodUtil.syncRequestTraceId(RequestContext.get());

                    // On success the local path is stored on the context; on failure it stays
                    // unset and the error is only logged and written to the import error log.
                    String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
                    importContext.setFileLocalPath(localPatch);
                } catch (Throwable e) {
                    logger.error(e);
                    importStart.writeErrorLog(e);
                } finally {
                    parser.getFileDownloadSemaphore().release();
                    importStart.getMonitor().addExpenseStatistics("asyncDownloadFileTask", System.currentTimeMillis() - start, true);
                }
                return null;
            }
        });
    }

    /**
     * 记录一些关键的排查日志信息
     */
    private void recordTraceLog(ImportStart importStart, Map map, long startTime) {
        // Records where and when the task ran, its routing and recovery flags, and the memory
        // configuration in the monitor's trace map, before the request context is installed.
        ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
        other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
        other.put("sourceIp", map.get("sourceIp"));
        other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
        other.put("isRecoveryTask", params.get("isRecoveryTask"));
        other.put("routeAppId",  map.get("routeAppId"));
        other.put("taskPkId",map.get("taskPkId"));

        other.put("memoryConfig", MethodUtil.getMemoryConfig());
    }

}
