/*
 * Takes batches of parsed bill data from the parser queue, validates them, and passes the bills
 * that pass on to the output queue. `call` builds the shared `DataValidateParams` once. It then
 * loops: it waits for a free pool slot, checks the batch for repeated headers on its own thread,
 * and submits the batch to the pool. Each pooled task runs the built-in validators in enum order,
 * mixed with plugin handlers. It then drops every bill that has an error row. The template-wide
 * params are cloned for each batch. The `BaseDataContainer` and the in-flight counter
 * `childThreadMonitor` are shared by all tasks.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * Sits between parsing and storing. It uses the inherited `isEnd`, `childThreadMonitor`,
 * `childThreadSemaphore`, `getBatchData`, `submitWithTimeOut`, `putToOutQueue` and `end`.
 */
public class DataValidateManager extends ImportWorker {

  private static final Log LOGGER = LogFactory.getLog(DataValidateManager.class);

  /**
   * Set once, when the first batch that counts at least one bill arrives. It stays null if no
   * batch ever counts a bill.
   */
  private Date validateStartTime;

  // 导入队列流控建议
  private ValidateDataFlowSuggester suggester;

  /**
   * The same thread limit goes to the superclass, to the flow suggester and to `end()`, so all
   * three work to one pool size.
   */
  private int workerMaxThread;
  /**
   * 校验参数
   */
  private DataValidateParams dataValidateParams;

  /**
   * Runs on the manager loop thread, before a batch is submitted, so the pooled tasks only see
   * batches it has already checked.
   */
  private RepeatDataValidator repeatDataValidator;

  /**
   * 点号开发用户自定义校验器规则
   */
  private MultiValueMap<ValidatorEnum, AbstractValidateHandler> customValidateHandlers = null;

  /**
   * The input queue is always the parser queue of `importStart`. The suggester is given the same
   * output queue this worker writes to.
   */
  public DataValidateManager(ImportStart importStart,
      ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
    super(DataValidateManager.class.getSimpleName(), importStart, importStart.getPaserQueue(), outQueue,
        workerMaxThread);
    this.workerMaxThread = workerMaxThread;
    this.repeatDataValidator = new RepeatDataValidator(importStart);
    this.suggester = new ValidateDataFlowSuggester(importStart, this.workerMaxThread, outQueue);
  }

  public Date getValidateStartTime() {
    return validateStartTime;
  }

  public ValidateDataFlowSuggester getSuggester() {
    return suggester;
  }

  /**
   * The FormView map must be on the context before `beforeValidate` runs, because `beforeValidate`
   * reads the control metadata from it. Errors inside the loop are logged and interrupt the main
   * thread, but they do not break the loop themselves. Only a stop or `isEnd` ends it.
   */
  @Override
  public Object call() throws Exception {
    // 开始时间
    long start = System.currentTimeMillis();
    ImportContext importContext = importStart.getImportContext();
    MethodUtil.syncRequestTraceId(importContext.getRc());
    LOGGER.info("DataValidateManager_started3.");
    try {
      // 初始化每个单据对应的IformView
      importContext.setFormIdEntityFormViewMap(initEntityAllFormView(importContext.getTpl()));
      // The semaphore is released only after the FormView map is stored, so anything waiting on it
      // in the dispatcher resumes after that point.
      InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
      instoreDispatcher.getEntityBlankDynamicObjectSemaphore().release();
      LOGGER.info("DataValidateManager_beforeValidate");
      // 校验前准备事件
      beforeValidate();
      // 没有停止的话继续处理
      while (!importStart.isStoped() && !isEnd) {
        try {
          // 提交任务前看是否要限流
          if (!canSubmitTask()) {
            // `canSubmitTask` has already slept 500 ms, so this is a polling wait. It repeats
            // until a pool slot is free or the import stops, and it takes no data meanwhile.
            continue;
          }
          // Takes at most 1000 items from the input queue per loop.
          List<ImportBillData> batchData = super.getBatchData(1000);
          LOGGER.info("processInNormalModel_batchDataCount=" + batchData.size());
          // Sums `statisticsBillCount` over the batch, using the context's row-statistics flag.
          // This total is taken before the repeat check, which may shrink the batch.
          AtomicInteger countInit = new AtomicInteger();
          batchData.forEach(item -> countInit.getAndAdd(ImportUtil.statisticsBillCount(item,
              importContext.isEnableRowStatistics())));
          // For example, an empty first batch leaves the time null, and the first batch counting 3
          // bills sets it.
          if (validateStartTime == null && countInit.get() > 0) {
            validateStartTime = new Date();
          }
          // 单据头重复校验
          this.repeatDataValidate(batchData, importContext, countInit);
          // 提交到线程池处理
          this.submitTask(batchData, importContext, countInit);
        } catch (Throwable e) {
          // The error is logged and written to the import log. The main thread is interrupted, and
          // the loop condition decides whether to go on.
          LOGGER.error(e);
          // 写入异常日志
          importStart.writeErrorLog(e);
          interruptMainThread();
        }
      }
      // Runs only after the loop leaves normally. An error thrown before or during setup skips it
      // and goes to the outer catch.
      super.end(workerMaxThread);
    } catch (Throwable t) {
      LOGGER.error("DataValidateManager-call() error:", t);
      importStart.writeErrorLog(t);
      super.interruptMainThread();
    }
    // The total cost is recorded on both the normal path and the error path.
    importStart.getMonitor()
        .addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
    return null;
  }

  /**
   * 初始化引用实体所有FormView
   */
  private Map<String, IFormView> initEntityAllFormView(DynamicObject tpl) {
    // Keys are entity ids: "entity.id" for the main entity and "rentity.id" for each related one.
    // A related entity with the main entity's id overwrites the main entry. The extra 1 in the
    // expected size is for the main entity.
    long start = System.currentTimeMillis();
    String mainEntityId = tpl.getString("entity.id");
    IFormView mainEntityFormView = HIESUtil.createEntityFormView(mainEntityId);
    DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
    Map<String, IFormView> formIdEntityFormViewMap = Maps
        .newHashMapWithExpectedSize(entityrelation.size() + 1);
    formIdEntityFormViewMap.put(mainEntityId, mainEntityFormView);
    for (DynamicObject child : entityrelation) {
      String formid = child.getString("rentity.id");
      IFormView entityFormView = HIESUtil.createEntityFormView(formid);
      formIdEntityFormViewMap.put(formid, entityFormView);
    }
    importStart.getMonitor()
        .addExpenseStatistics("initEntityAllFormView", System.currentTimeMillis() - start, true);
    return formIdEntityFormViewMap;
  }

  /**
   * 需要设置的内容： 1. 实体关系涉及的所有实体的该有的字段Map 2. 导入的所有有数据权限的数据规则集合
   * 3. 实体必填字段Map（导入模板字段的必填和导入勾选）
   */
  private void beforeValidate() {
    // Builds the template-wide params that every batch later clones. Delete templates skip the
    // field metadata, must-fill rules, control formats and field rules.
    ImportContext importContext = importStart.getImportContext();
    DynamicObject tplDy = importContext.getTpl();
    String importType = tplDy.getString("importtype");
    // 是否是删除数据
    boolean isDeleteTemplate = "delete".equals(importType);
    String mainEntity = tplDy.getString("entity.number");
    Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();
    DynamicObjectCollection fieldEntryCollection = tplDy
        .getDynamicObjectCollection("tpltreeentryentity");
    // Everything set on this object below is the baseline that each batch's clone starts from.
    dataValidateParams = new DataValidateParams(isDeleteTemplate);
    // 设置是否为串行导入
    dataValidateParams.setSerialModel(importContext.isSerialModel());
    // 设置校验字段需要的校验数据容器
    dataValidateParams.setBaseDataContainer(new BaseDataContainer());
    dataValidateParams.setImportStart(importStart);
    dataValidateParams.setTpl(tplDy);
    dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
    dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());
    // Taken from the system parameter "importdisable".
    dataValidateParams.setAllowDisableData(importContext.getSysParam().getBoolean("importdisable"));

    // Stays empty for delete templates, so their validators get no number-field mapping.
    Map<String, String> entityToNumberKey = Maps.newHashMapWithExpectedSize(16);
    LOGGER.info("DataValidateManager_isDeleteTemplate:{}", isDeleteTemplate);
    // 非删除的导入情况下，收集一些非删除数据的导入才有的信息
    if (!isDeleteTemplate) {
      // 增加所有实体的所有属性的Map
      Map<String, Map<String, IDataEntityProperty>> allFieldsOfEntities = Maps
          .newHashMapWithExpectedSize(16);
      // Metadata here is keyed by entity number, while the FormView map is keyed by entity id.
      MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
      // 获取每个实体的number标识的字段
      this.getNumberProp(mainEntity, entityToNumberKey, mainType);
      allFieldsOfEntities.put(mainEntity, mainType.getAllFields());
      tplDy.getDynamicObjectCollection("entityrelation").forEach(dy -> {
        String entityId = dy.getString("rentity.number");
        MainEntityType realEntityType = EntityMetadataCache.getDataEntityType(entityId);
        this.getNumberProp(entityId, entityToNumberKey, realEntityType);
        allFieldsOfEntities.put(entityId, realEntityType.getAllFields());
      });
      // 增加每个实体必填字段Map
      Map<String, List<IDataEntityProperty>> entityToFields = fieldEntryCollection.stream()
          .filter(field -> field.getBoolean("isfield") && field.getBoolean("ismustinput")
              && field.getBoolean("isimport"))
          .collect(Collectors.groupingBy(dy -> dy.getString("childentity"),
              Collectors.mapping(map -> allFieldsOfEntities
                      .getOrDefault(map.getString("childentity"), new HashMap<>())
                      .get(map.getString("fieldnumber")),
                  Collectors.toList())));
      // 排除自动编码字段
      entityToFields.forEach((key, value) -> {
        // `entityToFields` holds, per child entity, the template rows marked as field, must-input
        // and import. A field number that is not found in that entity's metadata adds a null to
        // its list. For entities that have code rules, the first non-null property named as the
        // entity's number field is removed. An unmapped entity falls back to the name "number".
        List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(key);
        if (allCodeRule == null || allCodeRule.isEmpty()) {
          return;
        }
        String number = entityToNumberKey.getOrDefault(key, "number");
        Optional<IDataEntityProperty> optional = value.stream().filter(Objects::nonNull)
            .filter(prop -> number.equals(prop.getName())).findFirst();
        // Removes the property from the list held in the map itself, so the must-fill map stored
        // below no longer contains it.
        optional.ifPresent(value::remove);
      });
      // 设置必填字段集合
      dataValidateParams.setEntity2MustFillInFields(entityToFields);
      // 保存国家区号
      dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());
      // 以下控件类属性需要FormView对象
      Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
      // The keys come from `initEntityAllFormView`. For each form, `ValidatorUtils` fills the
      // telephone, email, date-range, time-range and mark collections from the root's top-level
      // items and the field control map.
      formIdEntityFormViewMap.forEach((key, value) -> {
        List<String> allTelephoneControls = new ArrayList<>();
        List<String> allEmailControls = new ArrayList<>();
        Map<String, String> allDateRangeControls = new HashMap<>();
        Map<String, String> allTimeRangeControls = new HashMap<>();
        Map<String, String> marks = new HashMap<>();
        // 获取电话控件字段
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(key);
        // Assumes the root control of each created FormView is a `FormRoot`.
        List<Control> contains = ((FormRoot) formIdEntityFormViewMap.get(key).getRootControl())
            .getItems();
        ValidatorUtils
            .getControlsFromContains(contains, allTelephoneControls, allEmailControls,
                allDateRangeControls, allTimeRangeControls, fieldApMap, marks);
        // 设置需要格式化的电话字段
        dataValidateParams.setNeedFormatTelFields(key, allTelephoneControls);
        // 设置需要格式化的邮箱字段
        dataValidateParams.setNeedFormatEmailFields(key, allEmailControls);
        dataValidateParams.setDateRangeFields(key, allDateRangeControls);
        dataValidateParams.setTimeRangeFields(key, allTimeRangeControls);
        dataValidateParams.setMarksMap(key, marks);
      });
    }
    // 根据导入类型获取权限项
    String permissionStatus = DataValidateServiceHelper.getPermissionStatus(importType);
    // 获取实体表单的数据权限规则范围
    Table<String, String, BOSExpression> entityToDataRuleScript = HashBasedTable.create();
    String mainFormId = importStart.getImportContext().getMainFormId();
    String bizAppId = DataValidateServiceHelper.getBizAppId(mainFormId);
    // The table row is the entity and the column is the permission item, so validators can look up
    // a rule by both.
    putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, mainFormId, bizAppId);
    // Field control rules are collected only for non-delete templates. The data rules above are
    // collected for every template.
    if (!isDeleteTemplate) {
      this.putFieldControlRules(mainFormId, bizAppId);
    }
    tplDy.getDynamicObjectCollection("entityrelation").forEach(dy -> {
      String entityId = dy.getString("rentity.number");
      // The app id is looked up from entityId, so each related entity uses its own app when data
      // rules and field rules are resolved.
      String relBizAppId = DataValidateServiceHelper.getBizAppId(entityId);
      putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, entityId,
          relBizAppId);
      if (!isDeleteTemplate) {
        this.putFieldControlRules(entityId, relBizAppId);
      }
    });
    // Must run after the main entity and every related entity have been added to the table.
    dataValidateParams.setEntity2DataRuleScript(entityToDataRuleScript);
    // Must come after the container is set on the params, because loading basedata defaults writes
    // the loaded objects into that container.
    dataValidateParams.setTplFieldDefValue(getTplFieldDefValue(tplDy));
    // 判断主实体/关联实体是否受基础资料管控
    isBaseDataCtrlMap.put(mainEntity, BaseDataServiceHelper.checkBaseDataCtrl(mainEntity));
    DynamicObjectCollection entityRelationCollection = tplDy
        .getDynamicObjectCollection("entityrelation");
    for (DynamicObject dynamicObject : entityRelationCollection) {
      String relationEntityNum = dynamicObject.getString("rentity.number");
      isBaseDataCtrlMap.put(relationEntityNum, BaseDataServiceHelper.checkBaseDataCtrl(relationEntityNum));
    }
    dataValidateParams.setUniqueKeyFieldsMap(this.getUniqueKeyFieldsMap());
    dataValidateParams.setIsBaseDataCtrlMap(isBaseDataCtrlMap);
    // 实体和number标识字段的映射
    dataValidateParams.setEntityToNumberKey(entityToNumberKey);
    // Fired last, so plugins see a context with the setup done. The handlers they return become
    // `customValidateHandlers`, which may be null.
    BeforeInitValidatorEventArgs beforeInitValidatorEventArgs = new BeforeInitValidatorEventArgs(importStart.getImportContext());
    HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeInitValidator", beforeInitValidatorEventArgs);
    customValidateHandlers = beforeInitValidatorEventArgs.getAbstractValidateHandler();
    LOGGER.info("DataValidateManager.beforeValidate()_end");
  }

  /**
   * For example, a basedata type stores its number property, a bill type stores its bill-number
   * field, and any other type stores the literal "number".
   */
  private void getNumberProp(String mainEntity, Map<String, String> entityToNumberKey,
      MainEntityType mainType) {
    if (mainType instanceof BasedataEntityType) {
      entityToNumberKey.put(mainEntity, ((BasedataEntityType) mainType).getNumberProperty());
    } else if (mainType instanceof BillEntityType) {
      entityToNumberKey.put(mainEntity, ((BillEntityType) mainType).getBillNo());
    } else {
      entityToNumberKey.put(mainEntity, "number");
    }
  }

  /**
   * 获取实体的数据规则并按权限项放入集合
   */
  private void putDataRuleScript(String importType, String permissionStatus,
      Table<String, String, BOSExpression> entityToDataRuleScript, String entityFormId, String appId) {
    // `Table.put` replaces the expression for a given entity and permission pair, so repeated
    // calls for one entity keep only the last result.
    LOGGER.info(
        "DataValidateManager_getDataRuleScript()_permissionStatus_before,permissionStatus:{},entityFormId:{},appId:{}",
        permissionStatus, entityFormId, appId);
    BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(permissionStatus, entityFormId, appId);
    entityToDataRuleScript.put(entityFormId, permissionStatus, bosExpression);
    LOGGER.info(
        "DataValidateManager_getDataRuleScript()_permissionStatus_new,entityFormId:{},bosExpression:{}",
        entityFormId, bosExpression.toString());
    // 如果是新增修改模板 那么还需要获取修改的数据规则。
    if (importType.equalsIgnoreCase("updateandnew")) {
      // Only for "updateandnew", in any letter case. A second expression is stored under this
      // fixed item id, alongside the one for the import type's own permission.
      bosExpression = DataValidateServiceHelper.getDataRuleScript("4715a0df000000ac",
          entityFormId, appId);
      entityToDataRuleScript.put(entityFormId, "4715a0df000000ac",
          bosExpression);
      LOGGER.info(
          "DataValidateManager_getDataRuleScript()_permissionStatus_modify,entityFormId:{},bosExpression:{}",
          entityFormId, bosExpression.toString());
    }
  }

  /**
   * A null result stores nothing for the entity. An empty set is stored as it is.
   */
  private void putFieldControlRules(String entityFormId, String bizAppId) {
    Set<String> nonFieldPermSet = DataValidateServiceHelper
        .getFieldControlRules(bizAppId, entityFormId);
    LOGGER.info(
        "DataValidateManager_getFieldControlRules(),appId:{},entityFormId:{},nonFieldPermSet:{}",
        bizAppId, entityFormId, nonFieldPermSet);
    if (nonFieldPermSet != null) {
      dataValidateParams.setNonFieldPermMap(entityFormId, nonFieldPermSet);
    }
  }

  /**
   * For example, if the suggester allows 4 threads and 4 tasks are in flight, the loop sleeps 500
   * ms and returns false. With 3 in flight it returns true. An interrupt during the sleep is
   * logged and not rethrown.
   */
  private boolean canSubmitTask() {
    suggester.runDataFlowSuggest();
    if (suggester.getSuggestThreads() <= childThreadMonitor.get()) {
      try {
        TimeUnit.MILLISECONDS.sleep(500);
      } catch (InterruptedException e) {
        LOGGER.error(e);
      }
      return false;
    }
    return true;
  }

  /**
   * Skipped only when the ext option is `Boolean.TRUE`, so any other value, including the string
   * "true", keeps the check on. The bills the validator drops count as finished: for example, 100
   * counted before and 97 after adds 3.
   */
  private void repeatDataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit){
    Object disableRepeatDataValidator = importContext.getExtOption().get("disableRepeatDataValidator");
    if(!Boolean.TRUE.equals(disableRepeatDataValidator)){
      repeatDataValidator.validate(batchData,importContext.getImportLog());
      AtomicInteger afterRepeatDataValidatorcount = new AtomicInteger();
      batchData.forEach(item->afterRepeatDataValidatorcount.getAndAdd(ImportUtil.statisticsBillCount(item,importContext.isEnableRowStatistics())));
      importContext.addFinishedBillCount(countInit.get()-afterRepeatDataValidatorcount.get());
    }
  }

  /**
   * The lambda runs on a pool thread and reads `batchData` and `countInit` after the loop has
   * moved on. The semaphore release in `finally` returns the pool slot after success and after
   * failure alike.
   */
  private void submitTask(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit){
    // 设定一个异步任务, 执行当前正在处理的处理器
    String taskName = getClass().getSimpleName() + "_task";
    super.submitWithTimeOut(() -> {
      //1.获取开始的时间戳
      long start = System.currentTimeMillis();
      //2.禁用引用缓存
      CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
      //3.校验前的数据数量
      AtomicInteger beforeDataValidatorCount = new AtomicInteger();
      try {
        // 4)添加生产任务  -处理中-
        childThreadMonitor.getAndIncrement();
        // Copies the request trace id onto the pool thread, as `call` does for the manager thread.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        // Counted before the validators run, so on failure the whole batch, as it stood here, is
        // marked finished.
        batchData.forEach(item->beforeDataValidatorCount.getAndAdd(ImportUtil.statisticsBillCount(item,importContext.isEnableRowStatistics())));
        List<ImportBillData> billDataList = this.handleBatchData(batchData);
        // 投递到输出队列
        this.validatePutToOutQueue(billDataList);
      } catch (Throwable e) {
        LOGGER.error("DataValidateManager-processInNormalModel(),error:", e);
        importStart.writeErrorLog(e);
        // On failure, every row of the batch gets an exception log entry and nothing from it
        // reaches the output queue.
        ImportUtil.writeExceptionRowLog(batchData,importStart,e);
        importContext.addFinishedBillCount(beforeDataValidatorCount.get());
      } finally {
        // Uses the count taken before the repeat check. Every batch adds it once, whatever the
        // outcome.
        importStart.getImportContext().addFinishedValidateBillCount(countInit.get());
        // 记录耗时
        long spense = System.currentTimeMillis() - start;
        importStart.getMonitor().addExpenseStatistics(taskName, spense, false);
        // 5)消费任务 -处理完成-
        childThreadMonitor.getAndDecrement();
        // 释放信号量
        childThreadSemaphore.release();
      }
      return null;
    });
  }


  /**
   * 按顺序执行所有校验器
   */
  protected List<ImportBillData> handleBatchData(List<ImportBillData> billDataList)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    // 执行校验前事件
    BeforeValidateEventArgs beforeValidateEventArgs = new BeforeValidateEventArgs(importStart.getImportContext(), billDataList);
    HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeValidate", beforeValidateEventArgs);
    // 把插件传递过来的自定义唯一性校验的数据放到传参中
    DataValidateParams batchParams = dataValidateParams.clone();
    // The plugin's unique values are set on this batch's clone, so the template-wide params hold
    // none of them and other batches do not see them.
    batchParams.setF7ExtUniqueValMap(beforeValidateEventArgs.getF7ExtUniqueValMap());
    batchParams
        .setEntityExtUniqueValMap(beforeValidateEventArgs.getEntityExtUniqueValMap());

    // 1.所有的校验器
    List<ValidatorEnum> toSort = Lists.newArrayList(ValidatorEnum.values());
    // `List.sort` is stable, so validators with equal order keep their enum declaration order.
    toSort.sort(Comparator.comparing(ValidatorEnum::getOrder));
    // 格式校验失败的行号
    AtomicReference<Set<Integer>> formatFailedRowIndex = new AtomicReference<>();
    // One set per batch. `FormatValidator` adds its failed rows to it, and `ExistsValidator` gets
    // this same set, so it sees rows failed by format validators that ran earlier in the batch.
    formatFailedRowIndex.set(new HashSet<>());
    for (ValidatorEnum validator: toSort) {
      AbstractValidateHandler validateHandler = null;
      List<AbstractValidateHandler> list = new LinkedList<>();
      // A blank class name means there is no built-in validator for this step. Otherwise a new
      // instance is created by reflection for every batch.
      if (!StringUtils.isBlank(validator.getClassName())) {
        Class<?> validatorClass = Class.forName(validator.getClassName());
        validateHandler = (AbstractValidateHandler) validatorClass.newInstance();
      }
      // 判断自定义处理器是否存在
      if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
        // These are the plugin handlers registered for this enum value.
        List<AbstractValidateHandler> tempList = customValidateHandlers.get(validator);
        // For example, one REPLACE handler disables the built-in validator, but the built-in stays
        // in the list and is still passed to `validate` below, disabled.
        boolean has = tempList.stream().anyMatch(
            x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE || x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
        // 存在replace或ignore时禁用默认自带校验器
        if (validateHandler != null) {
          ((InnerValidateHandler)validateHandler).setEnable(!has);
          // The built-in is cast to `InnerValidateHandler` here, so built-in classes are expected
          // to be of that type.
          list.add(validateHandler);
        }
        // 加入自定义的校验器
        list.addAll(tempList);
        // Runs by role: BEFORE, REPLACE, IGNORE, the built-in (DEFAULT), then AFTER.
        list.sort(Comparator.comparing(AbstractValidateHandler::getValidatorOrderEnum));
      } else if (validateHandler != null){
        // 没有自定义校验器:存在执行默认校验器,不存在就跳过
        list.add(validateHandler);
      }
      // The stop check runs before each handler, so a stop skips the remaining handlers, including
      // those in later enum steps.
      list.forEach(validatorTemp -> {
        if (importStart.isStoped()){
          return;
        }
        // 开始校验
        long start = System.currentTimeMillis();
        // Inner handlers get the batch params and always have `validate` called. Other handlers
        // run unless they are IGNORE, so an IGNORE handler's only effect is disabling the
        // built-in.
        if (validatorTemp instanceof InnerValidateHandler) {
          InnerValidateHandler handler = (InnerValidateHandler) validatorTemp;
          handler.setCustomParams(batchParams);
          if (validatorTemp instanceof ExistsValidator){
            ExistsValidator existsValidator = (ExistsValidator) validatorTemp;
            existsValidator.setFormatFailedRowIndex(formatFailedRowIndex.get());
          }
          validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
          if (validatorTemp instanceof FormatValidator){
            FormatValidator formatValidator = (FormatValidator) validatorTemp;
            formatFailedRowIndex.get().addAll(formatValidator.getFailedRowIndex());
          }
        } else if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
          validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
        }
        // The cost is recorded per handler class name, added across batches.
        long spense = System.currentTimeMillis() - start;
        String simpleName = validatorTemp.getClass().getSimpleName();
        LOGGER.info(simpleName + "_validator_end." + "cost=" + spense);
        importStart.getMonitor().addExpenseStatistics(simpleName, spense, false);
      });
    }
    // Returns the same list instance it was given, after the validators have worked on it.
    return billDataList;
  }

  /**
   * 数据送入输出队列
   * @param dataList 校验后数据
   */
  protected void validatePutToOutQueue(List<ImportBillData> dataList) {
    // Fired before filtering, so plugins see the bills that failed as well as the ones that
    // passed.
    AfterValidateEventArgs args = new AfterValidateEventArgs(importStart.getImportContext(),
        dataList);
    HRImpPluginEngine.fireImptPluginEvent(importStart, "afterValidate", args);
    // baseDataContainer
    getImportStart().getImportContext()
        .setBaseDataContainer(this.dataValidateParams.getBaseDataContainer());
    // 删除校验不通过的
    ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = this
        .getImportStart().getImportContext()
        .getImportLog().getRowErrors();
    // A bill is dropped if any error row on its sheet falls in its inclusive row range. For
    // example, a bill covering rows 5 to 7 is dropped by an error on row 7 and kept with one on
    // row 8. Every bill has its basedata JSON cleared, kept or not.
    List<ImportBillData> collect = dataList.stream().filter(billData -> {
      billData.clearBaseDataJson();
      ConcurrentHashMap<Integer, ImportRowErrorLog> errLogMap = rowErrors
          .get(billData.getSheetName());
      // No errors are recorded for this sheet, so the bill passes.
      if (errLogMap == null) {
        return true;
      }
      Enumeration<Integer> keys = errLogMap.keys();
      while (keys.hasMoreElements()) {
        Integer row = keys.nextElement();
        if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
          // Only when related-entity storing is needed are the failed bill's link values recorded,
          // before it is counted finished.
          if (importStart.getImportContext().isNeedRelationInStoreForMEMS()) {
            this.addEntityFailedValue(billData);
          }
          //数据校验错误,增加已处理过的的数量
          importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData,importStart.getImportContext().isEnableRowStatistics()));
          return false;
        }
      }
      return true;
    }).collect(Collectors.toList());
    // 校验后发送到队列和统计
    if (collect.size() > 0) {
      // Nothing is queued when every bill in the batch failed.
      super.putToOutQueue(collect);
      collect.forEach(item->{
        int count = ImportUtil.statisticsBillCount(item,importStart.getImportContext().isEnableRowStatistics());
        importStart.getImportContext().addSuccessedValidateBillCount(count);
      });
    }
  }

  /**
   * Records link-field values into a per-sheet map that is used as a set, with a placeholder
   * object as each value. For a main-entity bill with link fields "a,b", both values are recorded.
   * For a related-entity bill, only the value of "a" is recorded. Null values are skipped.
   */
  @ExcludeFromJacocoGeneratedReport
  private void addEntityFailedValue(ImportBillData billData) {
    // baseDataContainer
    ConcurrentHashMap<String, Map<Object, Object>> fieldVaues = this.dataValidateParams
        .getBaseDataContainer()
        .getValidateFailedBillDataFieldVaues();
    Map<Object, Object> fieldValueMap = fieldVaues
        .computeIfAbsent(billData.getSheetName(), val -> new ConcurrentHashMap<>(16));
    String mainEntityId = importStart.getImportContext().getTpl().getString("entity.id");
    String field = importStart.getImportContext().getEntityRelationField()
        .get(billData.getMainEntityId());
    // An entity with no link field records nothing.
    if (StringUtils.isNotEmpty(field)) {
      String[] split = StringUtils.split(field, ",");
      JSONObject obj = billData.getData().getJSONObject(billData.getMainEntityId());
      // 主实体记录所有关联字段的值
      if (mainEntityId.equalsIgnoreCase(billData.getMainEntityId())) {
        // The main entity records every comma-separated link field.
        for (String fd : split) {
          Object fieldValue = ImportUtil.getBillDataValue(fd, obj);
          if (fieldValue != null) {
            fieldValueMap.put(fieldValue, new Object());
          }
        }
        return;
      }
      // A related entity records only its first link field.
      Object fieldValue = ImportUtil.getBillDataValue(split[0], obj);
      if (fieldValue != null) {
        fieldValueMap.put(fieldValue, new Object());
      }
    }
  }


  /**
   * Splits each entity's comma-separated unique-key string. `StringUtils.split` drops empty
   * tokens, so "a,,b" becomes the list [a, b].
   */
  private Map<String, List<String>> getUniqueKeyFieldsMap() {
    ImportContext importContext = this.importStart.getImportContext();
    Map<String, List<String>> uniqueKeyFieldsMap = Maps
        .newHashMapWithExpectedSize(importContext.getEntityIdToUniqueValMap().size());
    for (Map.Entry<String, String> entry : importContext.getEntityIdToUniqueValMap().entrySet()) {
      String[] split = StringUtils.split(entry.getValue(), ",");
      uniqueKeyFieldsMap.put(entry.getKey(), MethodUtil.arrayToList(split));
    }
    return uniqueKeyFieldsMap;
  }

  /**
   * Builds nested JSON of the form childentity → node key → field number → typed default value.
   * Only template rows that are not imported, not custom and have a default value are included.
   * Field types are looked up in the main entity's fields only, by field number.
   */
  @ExcludeFromJacocoGeneratedReport
  private JSONObject getTplFieldDefValue(DynamicObject tpl) {
    JSONObject result = new JSONObject();
    DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
    // Maps the ids of non-field tree nodes to their field numbers. When an id appears twice, the
    // first one wins.
    Map<Long, String> idToEntity = templateEntry.stream()
            .filter(dy -> !dy.getBoolean("isfield"))
            .collect(Collectors.toMap(dyId -> dyId.getLong("id"), dyField -> dyField.getString("fieldnumber"), (oldValue, newValue) -> oldValue));
    Map<String, List<DynamicObject>> entityToFields = templateEntry.stream()
        .filter(dy -> !dy.getBoolean("isimport") && !dy.getBoolean("iscusfield") && StringUtils.isNotBlank(
            dy.getString("defvalprop")))
        .collect(Collectors.groupingBy(item -> item.getString("childentity"),
            Collectors.toList()));
    // With no default-valued rows, the result is an empty object.
    if (entityToFields.size() == 0) {
      return result;
    }
    MainEntityType dataEntityType = MetadataServiceHelper
        .getDataEntityType(tpl.getString("entity.number"));
    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
    //defVal需要处理
    for (Map.Entry<String, List<DynamicObject>> entry : entityToFields.entrySet()) {
      String entityKey = entry.getKey();
      // `result` has no entry yet for this key, so this always starts a new object. Each child
      // entity appears only once in the grouping.
      JSONObject map = (JSONObject) result.getOrDefault(entityKey, new JSONObject());
      entry.getValue().forEach(dy -> {
        // The node key is the field's parent node, looked up by `pid`. When there is no parent
        // entry, the child entity key is used instead.
        String entityKeyTemp = idToEntity.get(dy.getLong("pid"));
        if (StringUtils.isBlank(entityKeyTemp)) {
          entityKeyTemp = entityKey;
        }
        JSONObject mapTemp = (JSONObject) map.getOrDefault(entityKeyTemp, new JSONObject());
        String fieldNumber = dy.getString("fieldnumber");
        String defVal = dy.getString("defvalprop");
        // A field unknown to the main entity gives null here, which matches no type and falls to
        // the raw-string branch.
        IDataEntityProperty property = allFields.get(fieldNumber);
        // 动态默认值直接保留
        if (defVal.contains("$dynamicFlag_")) {
          mapTemp.put(fieldNumber, defVal);
        }else if (property instanceof LongProp || property instanceof BigIntProp) {
          mapTemp.put(fieldNumber, Long.valueOf(defVal));
        } else if (property instanceof IntegerProp) {
          mapTemp.put(fieldNumber, Integer.valueOf(defVal));
        } else if (property instanceof DecimalProp) {
          mapTemp.put(fieldNumber, new BigDecimal(defVal));
        } else if (property instanceof MuliLangTextProp) {
          mapTemp.put(fieldNumber, JSONObject.parseObject(defVal));
        } else if (property instanceof DateTimeProp) {
          // The text is read as epoch milliseconds, so "0" becomes the epoch timestamp.
          mapTemp.put(fieldNumber, new Timestamp(Long.parseLong(defVal)));
        } else if (property instanceof TimeProp) {
          // The text is read as seconds of the day, so "3600" becomes 01:00.
          mapTemp.put(fieldNumber, LocalTime.ofSecondOfDay(Long.parseLong(defVal)));
        } else if (property instanceof MulComboProp) {
          // 多选下拉框需要转换成以逗号分隔的名称字符串
          StringBuilder stringBuilder = new StringBuilder();
          // For example, "A,B" becomes "NameA,NameB," with a trailing comma. Values that match no
          // combo item are skipped.
          String[] split = defVal.split(",");
          for (String key : split) {
            ((ComboProp) property).getComboItems()
                .forEach(valueMapItem -> {
                  if (valueMapItem.getValue().equals(key)) {
                    stringBuilder.append(valueMapItem.getName().getLocaleValue()).append(",");
                  }
                });
          }
          mapTemp.put(fieldNumber, stringBuilder.toString());
        } else if (property instanceof ComboProp) {
          ((ComboProp) property).getComboItems()
              .forEach(
                  valueMapItem -> {
                    // If no item matches, no value is put for this field.
                    if (valueMapItem.getValue().equals(defVal)) {
                      mapTemp.put(fieldNumber, valueMapItem.getName().getLocaleValue());
                    }
                  });
        } else if (property instanceof BasedataProp) {
          JSONObject jsonObject = new JSONObject();
          String basedataId = ((BasedataProp) property).getBaseEntityId();
          HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataId);
          DynamicObject singleDy = null;
          Object id = defVal;
          // A numeric default is used as a `Long` id and any other default as the raw string. The
          // same id object is used both as the cache key and in the JSON.
          try {
            id = Long.parseLong(defVal);
            singleDy = helper.loadSingle(id);
          } catch (NumberFormatException e) {
            // 非数字时按原字符串加载
            singleDy = helper.loadSingle(id);
          }
          if (singleDy != null) {
            this.dataValidateParams.getBaseDataContainer()
                .setBasedataIdTable(basedataId, id, Lists.newArrayList(singleDy));
            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importStart
                .getImportContext().getEntityBdFieldMainPropName();
            // Which properties give the number and the name comes from the context map, by entity
            // key and field name. The two listed query entities read them from the person paths
            // instead.
            Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityKey)
                .get(property.getName());
            String realNumber = (String) bdFieldMainPropName.get("number");
            String realName = (String) bdFieldMainPropName.get("name");
            if ("hrpi_depempf7query".equals(basedataId) || "hrpi_employeef7query"
                .equals(basedataId)) {
              realName = "person.name";
              realNumber = "person.number";
            }
            jsonObject.put("number", singleDy.getString(realNumber));
            jsonObject.put("name", singleDy.getString(realName));
            jsonObject.put("$basedataentity", basedataId);
          }
          // `id` is always written, so an object that fails to load gives JSON with only the id.
          jsonObject.put("id", id);
          mapTemp.put(fieldNumber, jsonObject);
        } else if (property instanceof MulBasedataProp) {
          JSONArray jsonArray = new JSONArray();
          // The ids stay strings, passed on as an `Object` array.
          Object[] split = (Object[]) ConvertUtils.convert(defVal.split(","), Object.class);
          String basedataId = ((MulBasedataProp) property).getBaseEntityId();
          DynamicObject[] dynamicObjects = new HRBaseServiceHelper(basedataId)
              .loadDynamicObjectArray(split);
          if (dynamicObjects != null) {
            Arrays.stream(dynamicObjects)
                .forEach(dynamicObject -> {
                  // Each loaded object is cached under its own id value.
                  this.dataValidateParams.getBaseDataContainer()
                      .setBasedataIdTable(basedataId, dynamicObject.get("id"),
                          Lists.newArrayList(dynamicObject));
                  Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importStart
                      .getImportContext().getEntityBdFieldMainPropName();
                  Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityKey)
                      .get(property.getName());
                  String realNumber = (String) bdFieldMainPropName.get("number");
                  String realName = (String) bdFieldMainPropName.get("name");
                  if ("hrpi_depempf7query".equals(basedataId) || "hrpi_employeef7query"
                      .equals(basedataId)) {
                    realName = "person.name";
                    realNumber = "person.number";
                  }
                  JSONObject jsonObject = new JSONObject();
                  jsonObject.put("number", dynamicObject.getString(realNumber));
                  jsonObject.put("name", dynamicObject.getString(realName));
                  jsonObject.put("$basedataentity", basedataId);
                  jsonObject.put("id", dynamicObject.get("id"));
                  jsonArray.add(jsonObject);
                });
          }
          // An empty array is stored when nothing was loaded.
          mapTemp.put(fieldNumber, jsonArray);
        } else {
          // Every other type, or an unknown field, keeps the default as text.
          mapTemp.put(fieldNumber, defVal);
        }
        // `mapTemp` was fetched with `getOrDefault`, so fields under the same node key build up in
        // one object.
        map.put(entityKeyTemp, mapTemp);
      });

      result.put(entityKey, map);
    }
    return result;
  }

}
