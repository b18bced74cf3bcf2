/*
 * Checks, during an import, that each base-data (F7) value in the imported bills resolves to
 * exactly one record, and writes the resolved id and marker keys back into the bill JSON. validate
 * first marks existing records for non-new imports or checks entry ids for new ones through
 * handleDataOpType. It then walks every bill to group lookup values into BaseDataWrapping objects,
 * queries each group once with organisation fields first, and caches the loaded rows in the shared
 * BaseDataContainer. A second walk matches every value against that cache, writes row errors and
 * applies template default values. A last step flags update rows whose controlled main
 * organisation changed; curBillData and mainOrgValue carry the current bill and row between
 * helpers, so each pass must set them before calling down.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @desc 基础资料存在性验证
 */
public final class ExistsValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(ExistsValidator.class);
    /**
     * Languages enabled for multi-language text, read once when the validator is built;
     * handleDynamicDefValue computes one value per entry for multi-language default expressions.
     */
    private final List<EnabledLang> enabledLang = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
    /**
     * Evaluates the expressions behind dynamic default values (those marked with "$dynamicFlag_")
     * in handleDynamicDefValue.
     */
    private FunctionSubPageService functionSubPageService = new FunctionSubPageService();
    /**
     * Bill currently being walked; row errors take its sheet name and start/end rows,
     * addBaseDataWrap and setBaseDataF7Json read its op type, and setBaseDataF7Json stores
     * resolved base-data JSON on it, so validate sets it before each bill in both passes.
     */
    private ImportBillData curBillData;
    /**
     * Main-organisation JSON of the row being checked, set by validate just before
     * iterateCheckBaseData; checkBaseDataExists and setBaseDataF7Json fall back to its "id" when a
     * controlled field's row has no use-organisation value.
     */
    private Object mainOrgValue;
    /**
     * Base-data entity ids that BaseDataServiceHelper.checkBaseDataCtrl reported as controlled
     * while wrappings were built; membership turns on use-organisation narrowing in
     * checkBaseDataExists and the $useOrgId / $isBaseDataCtrl markers in setBaseDataF7Json.
     */
    private Set<String> baseDataCtrl = new HashSet<>();

    /**
     * allRefBdSelectedAtrr提取个人信息时需要额外查询的字段，这里做下缓存
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>(16);

    //格式校验失败的行号
    private Set<Integer> formatFailedRowIndex = new HashSet<>();

    /**
     * Replaces the set of row indexes that failed format checks; handleDataOpType passes it to the
     * ImportServiceHelper analysis calls, so it has to be set before validate runs to have any
     * effect there.
     */
    public void setFormatFailedRowIndex(Set<Integer> formatFailedRowIndex) {
        this.formatFailedRowIndex = formatFailedRowIndex;
    }

    /**
     * 校验单据中基础资料字段的存在性，并处理操作类型和默认值
     *
     * @param billDataList
     * @param importLog
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // Returning here on null or empty input also protects the billDataList.get(0) call below.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // Passes true to disableRefBasedataCache before any of the base-data queries and loads in
        // this run.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        // One wrapping per "entity&baseEntity&field" key (built in addBaseDataWrap), so each
        // combination is queried once however many rows use it.
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        BaseDataContainer baseDataContainer = this.getDataValidateParams().getBaseDataContainer();
        ImportContext importContext = this.getDataValidateParams().getImportStart().getImportContext();

        // Only the first bill's op type is read; handleDataOpType treats the whole list as that
        // operation.
        String opType = billDataList.get(0).getOpType();

        // Runs before the delete-template return below, so delete imports still get their
        // existence marking and row errors.
        this.handleDataOpType(billDataList, importLog, baseDataContainer, opType);

        JSONObject tplFieldDefValue = this.getDataValidateParams().getTplFieldDefValue();
        LOGGER.info("ExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);

        // For delete templates nothing after the op-type step runs: no base-data lookup, no
        // default values and no organisation-change check.
        if (this.getDataValidateParams().isDeleteTemplate()) {//删除不走下列逻辑了
            return;
        }

        //这个数据容器共用就必须清掉旧缓存
        Map<String, String> MulClassTypeToValueTemp = Maps.newHashMapWithExpectedSize(16);
        // 遍历所有单据，找到基础资料字段，收集查询参数(以F7的表单实体ID为分组)
        billDataList.forEach(billData -> {
            // Set for every bill in the collection pass because addBaseDataWrap reads the bill's
            // op type to pick the data-rule script.
            curBillData = billData;
            // Cleared per bill so an item-class type resolved from one bill's header cannot be
            // reused for the next bill's item-class fields.
            MulClassTypeToValueTemp.clear();
            billData.getData().forEach((key, value) -> {
                // Each key of the bill data is an entity number; its value is either one row
                // JSONObject or a JSONArray of rows, and both shapes are walked the same way with
                // no entry name.
                MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(key);
                if (value instanceof JSONArray) {
                    for (Object data : ((JSONArray) value)) {
                        iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData, (JSONObject) data, null, MulClassTypeToValueTemp);
                    }
                } else {
                    iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData, (JSONObject) value, null, MulClassTypeToValueTemp);
                }
            });
        });
        // A view over the wrapping map; every wrapping was finished in the loop above before any
        // query starts.
        final Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        // 以F7的表单实体查询值，回写进去
        baseDataWrappingCollection.stream().sorted((o1,o2)->{
            // Org first matters because setControlledBDPermTable looks up use-organisation rows in
            // the container, and those exist only after the organisation wrapping has been
            // queried.
            return Boolean.compare(!(o1.getProp() instanceof OrgProp), !(o2.getProp() instanceof OrgProp));
        }).forEachOrdered(baseDataWrapping -> {
            // The permission table for a controlled wrapping is filled before that wrapping's own
            // query, reusing the org rows cached by earlier wrappings.
            this.setControlledBDPermTable(baseDataContainer, baseDataWrapping);

            // 查询基础资料，存放到缓存中，后续的存在性验证直接从缓存中取
            queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });

        //基础资料赋值写入基础资料存在表以存在基础资料Table
        billDataList.forEach(billData -> {
            // Set again for the check pass because row errors and the resolved-JSON store in
            // setBaseDataF7Json use the current bill.
            this.curBillData = billData;
            billData.getData().forEach((entity,jsonValue)->{
                MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entity);
                if (jsonValue instanceof JSONArray) {
                    for (Object data : ((JSONArray) jsonValue)) {
                        // Each row's main-org value is taken before its fields are checked; it is
                        // null when the row has no main-org entry.
                        mainOrgValue = ((JSONObject) data).get(entityType.getMainOrg());
                        // Defaults are applied only after the row's fields are checked, so values
                        // written by handleDefValue are not looked up in the base-data cache in
                        // this pass.
                        this.iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) data, baseDataContainer);
                        //设置默认值
                        this.handleDefValue(tplFieldDefValue, entity, (JSONObject) data, entityType.getAllFields());
                    }
                } else {
                    mainOrgValue = ((JSONObject) jsonValue).get(entityType.getMainOrg());
                    this.iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) jsonValue, baseDataContainer);
                    //设置默认值
                    this.handleDefValue(tplFieldDefValue, entity, (JSONObject) jsonValue, entityType.getAllFields());
                }
            });
        });

        //检查受管控基础资料的单据修改时主组织是否发生变更
        checkBaseDataCtrlOrg(billDataList, baseDataContainer, importContext, importLog);
    }

    /**
     * 根据基础资料建表做查询
     *
     * @param billDataList
     * @param baseDataContainer
     * @param importContext
     * @param baseDataWrapping
     */
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer, ImportContext importContext, BaseDataWrapping baseDataWrapping) {
        // Names the base-data entity, the importing entity and the field; the three together are
        // the key under which results are cached in the container.
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String fieldNum = baseDataWrapping.getProp().getName();
        // The timestamp only keeps log lines of separate runs apart.
        String logKey = "queryBaseDataByWrap_" + baseDataEntityNum + "_" + baseDataWrapping.getProp().getName() + "_" + System.currentTimeMillis();

        // 1. 组装参数
        QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);
        // Without filters the wrapping is skipped: nothing is queried, no plugin event fires and
        // nothing is cached for it.
        if (qFilters == null){
            return;
        }

        // 2. 事件BeforeQueryRefBdEvent，这里只提供单据ID、字段ID以及参数，不提供查询出的内容
        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());
        args.setEntityId(mainEntityNum);
        args.setBaseDataName(baseDataEntityNum);
        args.setFieldId(fieldNum);
        args.setFilters(qFilters);
        args.setSelectFields(baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());

        ImptPluginContext context = new ImptPluginContext();
        // The plugin context carries the template's import type so plugins can act on it.
        context.setImporttype((String) importContext.getTpl().getString("importtype"));
        args.setContext(context);
        args.setImportInvoke(true);

        HRImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStart(), "beforeQueryRefBd", args);
        // Filters and select fields are re-read after the event so plugin changes take effect in
        // the query below.
        qFilters = args.getFilters();
        // The data-rule permission filter is not part of the query; it is applied in memory to a
        // copy of the result further down.
        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        Set<String> selectFields = args.getSelectFields();
        LOGGER.info(logKey + "_BeforeQueryRefBdEvent_selectFields:{}", selectFields);
        MethodUtil.printQfilters(qFilters, logKey + "_BeforeQueryRefBdEvent_qFilters");

        //调 ’基础资料按条件过滤查询‘的api
        long start = System.currentTimeMillis();
        // HR person query properties take a different query path and a different grouping key
        // below.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp ? true : false;

        // 3. 查询基础资料(提供字段名，查询条件，是否是HR员工F7)
        DataSet resultDataSet = smartQueryF7(baseDataEntityNum, selectFields, qFilters, isQueryProp, logKey);

        // 数据权限过滤
        if (bdRefPermQFilters != null && baseDataContainer.getDataRulePermBasedata(mainEntityNum,
            baseDataEntityNum, fieldNum) == null) {
            // Runs once per main entity, base-data entity and field: once permitted ids are stored
            // in the container, the check above skips this block.
            MethodUtil.printQfilters(new QFilter[]{bdRefPermQFilters}, logKey + "_bdRefPermQFilters_");

            long start1 = System.currentTimeMillis();
            // Filtering a copy keeps resultDataSet unread, so the id loop below still sees every
            // row; ids of rows that pass the permission filter are stored as the permitted set.
            DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
            Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                hasPermId.add(next.getLong("id"));
            }
            dataSet.close();
            this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_dataRule",
                System.currentTimeMillis() - start1, false);
            this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_dataRule_" + baseDataEntityNum,
                System.currentTimeMillis() - start1, false);
            baseDataContainer.addDataRulePermBasedata(mainEntityNum,
                baseDataEntityNum, fieldNum, hasPermId);
            LOGGER.info("ExistsValidator.queryBaseDataByWrap.addDataRulePermBasedata,fieldNum:{},hasPermId:{}", fieldNum, hasPermId);
        }

        // Ids are kept as Object because the id column is read without a type.
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        while (resultDataSet.hasNext()) {
            Row next = resultDataSet.next();
            ids.add(next.get("id"));
        }
        // This timing starts before the query, so it includes the query and any permission
        // filtering.
        this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_id",
            System.currentTimeMillis() - start, false);
        this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_id_" + baseDataEntityNum,
            System.currentTimeMillis() - start, false);
        LOGGER.info(logKey + "_resultDataSet_idsSize:{}", ids.size());

        // With no ids nothing is loaded or cached, and only the data set is closed.
        if (ids.size() > 0) {
            //通过id读出这些基础资料的动态实体
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());

            // Loading uses a sub-type holding only the wrapping's select fields, so loaded objects
            // carry only those properties.
            long start2 = System.currentTimeMillis();

            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
            this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load",
                System.currentTimeMillis() - start2, false);
            this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load_" + baseDataEntityNum,
                System.currentTimeMillis() - start2, false);
            LOGGER.info(logKey + "_BusinessDataReader_load_dynamicObjects_size:{}", dynamicObjects == null ? 0 : dynamicObjects.length);
            // 5. 查询后，添加插件事件
            AfterQueryRefBdEventArgs args2 = new AfterQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"),
                baseDataEntityNum, dynamicObjects);
            args2.setImportInvoke(true);
            HRImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStart(), "AfterQueryRefBd", args2);
            dynamicObjects = args2.getDatas();
            LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_dynamicObjects_size:{}", dynamicObjects == null ? 0 : dynamicObjects.length);
            //缓存这些基础资料动态对象
            if (dynamicObjects != null) {
                // The template field config is nested main entity, then field, then that field's
                // template row.
                Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                Map<String, DynamicObject> entityFieldConfig = tplFieldConfig.get(mainEntityNum);
                DynamicObject fieldDy = entityFieldConfig.get(fieldNum);

                // A blank import attribute means "number", the same default used in
                // addBaseDataWrap and checkBaseDataExists, so cache keys and lookup keys are built
                // alike.
                String baseDataFormat = StringUtils.isBlank(fieldDy.getString("imptattr"))
                    ? "number" : fieldDy.getString("imptattr");
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart()
                    .getImportContext().getEntityBdFieldMainPropName();
                // Maps format codes such as number and name to the base-data property names used
                // for this field.
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(mainEntityNum).get(fieldNum);

                // HR person fields group by the wrapping's HR control key; other fields pass an
                // empty key.
                final String customKey = isQueryProp ? baseDataWrapping.getHRControlQueryKey("") : "";
                // Objects are grouped under the same key checkBaseDataExists later builds from the
                // row JSON, so a row finds its candidates by key; two records sharing number D01
                // both land under D01 and are narrowed or reported later.
                Arrays.stream(dynamicObjects)
                    .collect(Collectors.groupingBy(dy -> getPutWhereKey(dy, customKey, baseDataFormat,
                        bdFieldMainPropName, getExtF7UniqueVal(mainEntityNum, fieldNum))))
                    .forEach((key, value) -> {
                        // The whole group is stored under main entity, base-data entity, field and
                        // key.
                        baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
                        // Each id is mapped to the whole group list, so a later lookup by id
                        // returns all candidates that shared its key.
                        value.forEach(dy -> {
                            // 2.2 基础数据Table（基础表单实体，基础表单ID，数据对象）
                            baseDataContainer.setBasedataIdTable(baseDataEntityNum, dy.get("id"), value);
                        });
                        LOGGER.info(logKey + "_mainEntityNum:{},key:{},valueSize:{}", mainEntityNum, key, value.size());
                        // Both counters grow by the group size for each key.
                        this.getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("basedataIdTable", value.size());
                        this.getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", value.size());
                    });
            }
        }
        resultDataSet.close();
    }

    /**
     * 缓存受管控基础资料在使用组织(或当前用户有权组织)下可用的数据ID
     *
     * @param baseDataContainer
     * @param baseDataWrapping
     */
    @ExcludeFromJacocoGeneratedReport
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        // Only base data marked controlled gets a permission table; other wrappings do nothing
        // here.
        if (baseDataWrapping.isBaseDataCtrl()) {
            Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
            LOGGER.info("ExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgValueSet);
            // With no use-organisation values there is no organisation to resolve, so nothing is
            // cached.
            if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
                return;
            }
            long start = System.currentTimeMillis();

            // Each distinct use-organisation key collected for the wrapping is handled once.
            useOrgValueSet.forEach(useOrgValue -> {
                // Because && binds tighter than ||, this branch runs when the value is non-null
                // and non-blank, or when the wrapping has no use-org field key; the data-rule path
                // below is reached only for a null or blank value with a use-org field key.
                if (useOrgValue != null
                    && !StringUtils.isBlank(String.valueOf(useOrgValue))
                    || !StringUtils.isNotBlank(baseDataWrapping.getUseOrgFieldKey())) {
                    // Looks up the organisation rows cached under the use-org field, which the
                    // org-first ordering in validate guarantees have already been queried.
                    List<DynamicObject> useOrgDy = baseDataContainer.getBaseDataDy(baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(), baseDataWrapping.getUseOrgFieldKey(), useOrgValue);
                    if (useOrgDy == null) {
                        LOGGER.info("ExistsValidator_setControlledBDPermTable()_getBaseDataDy(),mainEntityNum:{},baseDataEntityNum:{},fieldNum:{},key:{}",
                            baseDataWrapping.getEntityType().getName(),
                            baseDataWrapping.getUseOrgEntityNum(),
                            baseDataWrapping.getProp().getName(), useOrgValue);
                    }

                    // Only an organisation key matching exactly one row gets a table; zero or
                    // several matches leave it unset.
                    if (useOrgDy != null && useOrgDy.size() == 1) {
                        // Skips the query when a table for this organisation id is already cached.
                        if (baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), useOrgDy.get(0).getLong("id")) == null) {
                            long userOrgId = useOrgDy.get(0).getLong("id");
                            QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), userOrgId);
                            LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},baseDataQFilter:{}", baseDataWrapping.getBaseDataEntityNum(), baseDataQFilter);
                            // Stores the ids of base data available to this organisation under its
                            // id; checkBaseDataExists reads the table with the row's use-org id.
                            DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                            List<Long> collect = Arrays.stream(results).map(dy -> (Long) dy.getLong("id")).collect(Collectors.toList());
                            baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), userOrgId, collect);
                            LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},userOrgId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), userOrgId, collect);
                        }
                    }
                    // Returning from the lambda moves on to the next use-org value, so the
                    // data-rule path is not run for this one.
                    return;
                }
                // Without an organisation value, the current user's data rule for the use-org
                // field is used instead; the permission item argument is passed as is.
                QFilter dataRuleForBdProp = DataValidateServiceHelper.getDataRuleForBdProp(baseDataWrapping.getEntityType().getName(),
                    baseDataWrapping.getEntityType().getAppId(), baseDataWrapping.getUseOrgFieldKey(), "47150e89000000ac");
                // A null rule means every organisation is allowed, so no restricting table is
                // cached.
                if (dataRuleForBdProp == null) {
                    LOGGER.info("ExistsValidator_getControlledBDPerm()_has all perm");
                    return;
                }
                // The organisation ids allowed by the rule are read into a list; the data set is
                // closed in finally even when reading fails.
                DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet("ExistsValidator.setControlledBDPermTable", "id", new QFilter[]{dataRuleForBdProp});
                List<Long> orgID = new LinkedList<>();
                try {
                    while (dataSet.hasNext()) {
                        orgID.add(dataSet.next().getLong(0));
                    }
                } finally {
                    dataSet.close();
                }
                // Selects base data available to any of those organisations; the trailing true is
                // passed through to the helper.
                QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), orgID, true);
                DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                List<Long> collect = Arrays.stream(results).map(dy -> (Long) dy.getLong("id")).collect(Collectors.toList());
                long currUserId = RequestContext.get().getCurrUserId();
                // This table is keyed by the current user id, not by an organisation id.
                baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
                LOGGER.info("ExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},currUserId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
            });

            // The time is recorded under the same "queryBd_load" counters as the load step of
            // queryBaseDataByWrap.
            this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load",
                System.currentTimeMillis() - start, false);
            this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load_" + baseDataWrapping.getBaseDataEntityNum(),
                System.currentTimeMillis() - start, false);
        }

    }

    /**
     * 处理新增、修改、删除的打标操作
     * @param billDataList
     * @param importLog
     * @param baseDataContainer
     * @param opType
     */
    private void handleDataOpType(List<ImportBillData> billDataList, ImportLog importLog, BaseDataContainer baseDataContainer, String opType) {
        // Every path through the method ends in the "handleDataOpType" timing entry below.
        long start = System.currentTimeMillis();

        // 存在性验证，非新增情况下，根据导入数据对应字段或编号查询表中单据，不存在的单据报错
        if (!"new".equals(opType)) {
            // The analysis helper fills these two sets with bills that then get row errors below.
            Set<ImportBillData> noAdaptBilldatas = Sets.newHashSetWithExpectedSize(16);
            Set<ImportBillData> dbRepeatBilldatas = Sets.newHashSetWithExpectedSize(16);
            // The template's entity type "MESS" selects the compose analysis; any other value uses
            // the simple one, and both return the existing records keyed by id.
            String entitytype = this.getDataValidateParams().getTpl().getString("entitytype");
            Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
            Map<Object, DynamicObject> existsDysMap;

            if ("MESS".equals(entitytype)) {
                existsDysMap = ImportServiceHelper.analysisComposeDataNewOrUpdate(billDataList, tplFieldConfig, noAdaptBilldatas,
                    dbRepeatBilldatas, this.getDataValidateParams(), formatFailedRowIndex);
            } else {
                existsDysMap = ImportServiceHelper.analysisSimpleDataNewOrUpdate(billDataList, tplFieldConfig, noAdaptBilldatas,
                    dbRepeatBilldatas, this.getDataValidateParams(), formatFailedRowIndex);
            }

            // Found records go into the container so checkBaseDataCtrlOrg can read their stored
            // main organisation without querying again in non-serial mode.
            baseDataContainer.addExistsEntityDyMap(existsDysMap);
            boolean deleteTemplate = this.getDataValidateParams().isDeleteTemplate();
            // Unmatched bills are reported only for update and delete imports, with type 18 for
            // delete templates and 8 otherwise; other op types ignore that set.
            if ("update".equals(opType)
                || "delete".equals(opType)) {
                //目前只有（修改、删除）类型才会有该错误信息描述
                int type = deleteTemplate ? 18 : 8;
                // Each error points at the bill's sheet and its start row as both the range start
                // and the error row.
                noAdaptBilldatas.forEach(item -> {
                    DataValidateServiceHelper.writeRowErrorLog(type, importLog, item.getSheetName(),
                        item.getStartIndex(), item.getEndIndex(), item.getStartIndex());
                });
            }
            // Bills in the second set are reported for every non-new op type, with type 19 for
            // delete templates and 9 otherwise.
            int type = deleteTemplate ? 19 : 9;
            dbRepeatBilldatas.forEach(item -> {
                DataValidateServiceHelper.writeRowErrorLog(type, importLog, item.getSheetName(),
                    item.getStartIndex(), item.getEndIndex(), item.getStartIndex());
            });
        } else {
            // 分录存在性的验证，只适用于：新增
            ImportServiceHelper.setRuleNumber(billDataList, this.getDataValidateParams().getEntityToNumberKey());
            // These maps are reused for each main entity and cleared at the start of each group.
            Map<String, Set<Long>> entryToEntryId = Maps.newHashMapWithExpectedSize(16);
            Map<Long, Integer> entryIdToLine = Maps.newHashMapWithExpectedSize(16);

            // New bills are grouped by main entity so entry ids are compared only among bills of
            // the same entity.
            Map<String, List<ImportBillData>> sheetGroupDataList = billDataList.stream().collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
            sheetGroupDataList.forEach((entityId, sheetDataList) -> {
                entryToEntryId.clear();
                entryIdToLine.clear();

                // 分录类型和分录标识映射
                MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
                // Only entities whose metadata is an EntryType count as entries here.
                List<String> entryList = mainEntityType.getAllEntities().entrySet().stream().filter(entry -> entry.getValue() instanceof EntryType).map(Map.Entry::getKey).collect(Collectors.toList());
                sheetDataList.forEach(importBillData -> {
                    // Each bill adds its entry ids and lines to the shared maps; tipEntryIdExists
                    // reports once the whole group has been collected.
                    ImportServiceHelper.checkEntryIdExistsOfNew(mainEntityType, entityId, entryList, importBillData, entryToEntryId, entryIdToLine, importLog);
                });
                ImportServiceHelper.tipEntryIdExists(this.getDataValidateParams().getImportStart(), sheetDataList, mainEntityType, entryToEntryId, entryIdToLine);
            });
        }
        this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDataOpType", System.currentTimeMillis() - start, false);
    }

    /**
     * 遍历获取单据中的基础资料字段
     * @param baseDataWrappingMap
     * @param entityType
     * @param properties
     * @param billData
     * @param dataJson
     * @param entryPropName
     * @param MulClassTypeToValueTemp
     */
    private void iterateBaseDataProp(Map<String, BaseDataWrapping> baseDataWrappingMap, MainEntityType entityType, DataEntityPropertyCollection properties, ImportBillData billData, JSONObject dataJson, String entryPropName, Map<String, String> MulClassTypeToValueTemp) {
        // The pass follows the entity's declared property order, recursing into entries with the
        // entry's property name.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            // Empty cells create no wrapping, so nothing is queried for them.
            if (dataJson.get(propName) == null) {
                //无数据的字段跳过
                continue;
            }
            // A single base-data value is one JSONObject in the row.
            if (property instanceof BasedataProp) {
                this.addBaseDataWrap(baseDataWrappingMap, billData, dataJson, dataJson.getJSONObject(propName), entityType, property, entryPropName, MulClassTypeToValueTemp);
            } else if (property instanceof MulBasedataProp) {
                dataJson.getJSONArray(propName).forEach(dataTemp -> {
                    this.addBaseDataWrap(baseDataWrappingMap, billData, dataJson, (JSONObject) dataTemp, entityType, property, entryPropName, MulClassTypeToValueTemp);
                });
            } else if (property instanceof EntryProp) {
                // Entry rows are walked with the entry's property name so wrappings know the entry
                // they came from.
                dataJson.getJSONArray(propName).forEach(entryData -> {
                    this.iterateBaseDataProp(baseDataWrappingMap, entityType, ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), billData, (JSONObject) entryData, propName, MulClassTypeToValueTemp);
                });
            } else if (property instanceof ItemClassTypeProp) {
                // Only header item-class type cells are recorded, so entry rows cannot change the
                // type shared by the bill.
                if (StringUtils.isBlank(entryPropName)) {
                    List<ValueMapItem> comboItems = ((ItemClassTypeProp) property).getComboItems();
                    // The cell text is matched against each combo item's display name in the
                    // current locale, and the first match wins.
                    Optional<ValueMapItem> optional = comboItems.stream().filter(comboItem -> comboItem.getName().getLocaleValue().equals(String.valueOf(dataJson.get(propName)))).findFirst();
                    if (optional.isPresent()) {
                        // The matched value is remembered so item-class fields whose own type cell
                        // is blank can reuse it in handleMulClassBD.
                        MulClassTypeToValueTemp.put(propName, optional.get().getValue());
                    }
                }
            }

        }
    }

    /**
     * 遍历检查基础资料字段是否存在
     * @param importLog
     * @param properties
     * @param entityNumber
     * @param data
     * @param baseDataContainer
     */
    private void iterateCheckBaseData(ImportLog importLog, DataEntityPropertyCollection properties, String entityNumber, JSONObject data, BaseDataContainer baseDataContainer) {
        // Organisation fields are checked before all other fields so their JSON already holds the
        // resolved id when other fields read the use-org id; for example org resolves to 100
        // first, then a department field reads 100.
        for (IDataEntityProperty property : properties) {
            if (property instanceof OrgProp) {
                this.checkBaseData(importLog, entityNumber, data, baseDataContainer, property);
            }
        }

        // Second pass over the same list for everything that is not an OrgProp.
        for (IDataEntityProperty prop : properties) {
            if (!(prop instanceof OrgProp)) {
                this.checkBaseData(importLog, entityNumber, data, baseDataContainer, prop);
            }
        }
    }

    /**
     * 检查基础资料是否存在
     * @param importLog
     * @param entityNumber
     * @param data
     * @param baseDataContainer
     * @param property
     */
    private void checkBaseData(ImportLog importLog, String entityNumber, JSONObject data, BaseDataContainer baseDataContainer, IDataEntityProperty property) {
        // The raw value decides the branch; null values skip every branch except the tree-entry
        // one, which checks the array itself.
        Object propValue = data.get(property.getName());
        // Single base data: the JSON object in the cell is checked and, when found, gets its id
        // written in place.
        if (property instanceof BasedataProp && propValue != null) {
            JSONObject baseDataJson = data.getJSONObject(property.getName());
            this.checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, entityNumber, data, baseDataJson);
        } else if (property instanceof MulBasedataProp && propValue != null) {
            // Each element of a multi-select value is checked on its own against the same row.
            data.getJSONArray(property.getName()).forEach(dataTemp -> {
                this.checkBaseDataExists(importLog, baseDataContainer, (MulBasedataProp) property, entityNumber, data, (JSONObject) dataTemp);
            });
        } else if (property instanceof AdminDivisionProp && propValue != null) {
            // Administrative divisions are matched by full path text rather than through the
            // base-data cache.
            handleAdminDivision(importLog, entityNumber, data, property, propValue);
        } else if (property instanceof TreeEntryProp) {
            String propName = property.getName();
            JSONArray dataJSONArray = data.getJSONArray(propName);
            if (dataJSONArray == null) {
                return;
            }

            // Every non-zero "<entry>_id" of the tree entry is collected, and every non-zero
            // "<entry>_pid" keyed by its Excel row.
            Set<Long> entryIds = Sets.newHashSet();
            Map<Integer, Long> entryPids = Maps.newHashMap();
            dataJSONArray.forEach(entryData -> {
                // Entry rows are checked recursively before their ids are read, so base-data
                // fields inside the tree are resolved too.
                this.iterateCheckBaseData(importLog, ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), entityNumber, (JSONObject) entryData, baseDataContainer);
                Long id = ((JSONObject) entryData).getLong(propName + "_id");
                if (id != null && id != 0) {
                    entryIds.add(id);
                }

                Long pid = ((JSONObject) entryData).getLong(propName + "_pid");
                if (pid != null && pid != 0) {
                    entryPids.put(((JSONObject) entryData).getInteger("$excelIndex"), pid);
                }
            });

            // Each parent id must be one of the ids in the same entry array; for ids {1, 2}, a row
            // at Excel index 5 with pid 3 gets error 29 on the "_pid" column at row 5.
            entryPids.forEach((key, value) -> {
                if (!entryIds.contains(value)) {
                    String cellIndex = this.getCellIndex(propName + "_pid", entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(29, importLog, this.curBillData.getSheetName(),
                        this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), key, cellIndex);
                }
            });
        } else if (property instanceof EntryProp && propValue != null) {
            data.getJSONArray(property.getName()).forEach(entryData -> {
                this.iterateCheckBaseData(importLog, ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), entityNumber, (JSONObject) entryData, baseDataContainer);
            });
        }
    }

    /**
     * 行政区域基础资料校验
     *
     * @param importLog
     * @param entityNumber
     * @param data
     * @param property
     * @param propValue
     */
    private void handleAdminDivision(ImportLog importLog, String entityNumber, JSONObject data, IDataEntityProperty property, Object propValue) {
        // The container's map is used when filled; otherwise a map is built for this call only
        // from bd_admindivision with the default filters, honouring the allow-disabled setting.
        Map<String, Long> adminDivisionMap = this.getDataValidateParams().getBaseDataContainer().getAdminDivisionMap();
        if (adminDivisionMap.size() == 0) {
            List<QFilter> qFilters = ImportServiceHelper.getDefaultQFilter("bd_admindivision", this.getDataValidateParams().isAllowDisableData());
            DynamicObjectCollection collection = new HRBaseServiceHelper("bd_admindivision")
                    .queryOriginalCollection("id,fullname,country.name", qFilters.toArray(new QFilter[0]));
            // Keys are country name, "/", then the full name with "_" replaced by "/"; a country
            // "A" with full name "B_C" gives "A/B/C", and duplicate keys keep the first id.
            adminDivisionMap = collection.stream()
                    .collect(Collectors.toMap(dy -> dy.getString(2) + "/" + dy.getString(1).replace("_", "/"),
                            dy2 -> (Long) dy2.getLong(0), (x1, x2) -> x1));
        }

        // A matched path is rewritten in place as "<path>##<id>".
        if (adminDivisionMap.get(propValue) != null) {
            data.put(property.getName(), propValue + "##" + adminDivisionMap.get(propValue));
        } else {
            // A positive whole number equal to a known division id is also accepted and the value
            // is left unchanged.
            if (Pattern.compile("^[1-9]\\d*$").matcher(String.valueOf(propValue)).matches() &&
                    adminDivisionMap.containsValue(Long.valueOf(String.valueOf(propValue)))) {
                //值为已存在的行政区划id时也视为存在
                return;
            }
            // Anything else gets error 5 on this field's column with the raw value.
            String cellIndex = this.getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, this.curBillData.getSheetName(),
                    this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                    getCellName(cellIndex, entityNumber), propValue);
        }
    }

    /**
     * 检查基础资料是否存在
     *
     * @param importLog
     * @param baseDataContainer
     * @param property
     * @param entityNumber
     * @param baseDataParentJson
     * @param baseDataJson
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer, IBasedataField property, String entityNumber, JSONObject baseDataParentJson, JSONObject baseDataJson) {
        // The template config and main-prop names are read exactly as in addBaseDataWrap, so the
        // key built here matches the cached one.
        Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        // 取出导入模板中该字段的导入属性和F7基础资料的主要属性(作为唯一性校验条件)
        DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(property.getName());

        // A blank import attribute falls back to "number".
        String baseDataFormat = fieldDy.getString("imptattr");
        if (StringUtils.isBlank(baseDataFormat)) {
            baseDataFormat = "number";
        }

        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart()
            .getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(property.getName());

        // "$basedataentity" was written onto this same JSON during the collection pass by
        // addBaseDataWrap.
        String baseDataEntityId =  baseDataJson.getString("$basedataentity");
        int rowIndex = baseDataParentJson.getIntValue("$excelIndex");
        // fieldKey names the template column for this field in the chosen format and is used for
        // error cells and the stored JSON.
        String fieldKey = DataValidateServiceHelper.getFieldKey(property.getName(), baseDataFormat, bdFieldMainPropName);

        //已带id时直接按id取基础资料
        Object id = baseDataJson.get("id");
        // When the JSON already has an id, candidates come from the id table and the key match is
        // skipped; setBaseDataF7Json then flags the value as a default.
        if (ObjectUtils.isNotEmpty(id)) {
            List<DynamicObject> baseDataDys = baseDataContainer.getBasedataIdTable(baseDataEntityId, id);
            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDys, rowIndex, fieldKey);
            return;
        }

        // Built from the row JSON the same way queryBaseDataByWrap built its grouping key from
        // loaded objects.
        Object putWhereKey = this.getPutWhereKey(baseDataJson, baseDataFormat, bdFieldMainPropName, baseDataParentJson,
            getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(fieldKey)));
        // A null key means nothing usable was entered, so no error is written.
        if (putWhereKey == null) {
            LOGGER.info("ExistsValidator.checkBaseDataExists.putWhereKey_valueJson:{},bdFieldMainPropName:{}", baseDataJson, bdFieldMainPropName);
            return;
        }
        // Candidates are read by importing entity, base-data entity, field and key.
        List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(entityNumber, baseDataEntityId, property.getName(), putWhereKey);
        if (baseDataDys == null) {
            LOGGER.info("ExistsValidator.checkBaseDataExists_baseDataDys_is_null,entityNumber:{},baseDataEntityId:{},fieldId:{},putWhereKey:{}", entityNumber, baseDataEntityId, property.getName(), putWhereKey);
            // Not-found errors are written only when this validator is enabled and the template is
            // not a delete template.
            if (this.isEnable() && !this.getDataValidateParams().isDeleteTemplate()) {//启用状态为启用，并且不是删除模板
                // An item-class field whose type did not resolve gets error 30 on the type column;
                // any other miss gets error 5 on the value column with the key.
                if (property instanceof ItemClassProp && StringUtils.isBlank(baseDataEntityId)) {
                    String cellIndex = this.getCellIndex(((ItemClassProp) property).getTypePropName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(30, importLog, this.curBillData.getSheetName(),
                        this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNumber));
                } else {
                    String cellIndex = this.getCellIndex(fieldKey, entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(5, importLog, this.curBillData.getSheetName(),
                        this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNumber), putWhereKey);
                }

            }
        } else if (baseDataDys.size() > 1) {
            if (this.isEnable() && !this.getDataValidateParams().isDeleteTemplate()) {
                MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
                // For the main-organisation field, only organisations in getPermMainBU are kept; a
                // first element of -2 skips this step.
                if (property.getName().equals(entityType.getMainOrg())) {
                    List<Long> permMainBU = this.getPermMainBU(baseDataContainer, entityType, entityNumber);
                    if (permMainBU.get(0) != -2l) {
                        List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                        List<Long> errCollect = new ArrayList<>(baseDataDys.size());
                        baseDataDys.forEach(dy -> {
                            if (permMainBU.contains(dy.getLong("id"))) {
                                collect.add(dy);
                            } else {
                                errCollect.add(dy.getLong("id"));
                            }
                        });
                        // Exactly one permitted match is taken, and the other ids are dropped from
                        // the id table through removeErrDy; zero or several fall through.
                        if (collect.size() == 1) {
                            long bdId = collect.get(0).getLong("id");
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),entityNumber:{},baseDataEntityId:{},collect:{}", entityNumber, baseDataEntityId, bdId);
                            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, collect, rowIndex, fieldKey);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),errCollect:{},baseDataParentJson:{}", errCollect, baseDataParentJson);
                            List<DynamicObject> collectOfDy = removeErrDy(baseDataContainer, baseDataEntityId, errCollect, bdId);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                            return;
                        }
                    }
                }
                // For controlled base data, the use-org id comes from the row's own org field,
                // else from the row's main organisation.
                if (baseDataCtrl.contains(baseDataEntityId)) {
                    Object useOrg = baseDataParentJson.get(property.getOrgProp());
                    Long userOrgId;
                    if (useOrg == null) {
                        userOrgId = mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id");
                    } else {
                        userOrgId = ((JSONObject) useOrg).getLong("id");
                    }

                    // The permission table filled by setControlledBDPermTable for that
                    // organisation keeps only allowed ids; a missing or empty table skips this
                    // step.
                    List<Long> controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataEntityId, userOrgId);
                    if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                        List<Long> errCollect = new ArrayList<>(baseDataDys.size());
                        List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                        baseDataDys.forEach(dy -> {
                            if (controlledBDPermTable.contains(dy.getLong("id"))) {
                                collect.add(dy);
                            } else {
                                errCollect.add(dy.getLong("id"));
                            }
                        });
                        // Again only a single surviving candidate is taken; anything else falls
                        // through to the ambiguity error.
                        if (collect.size() == 1) {
                            long bdId = collect.get(0).getLong("id");
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),entityNumber:{},baseDataEntityId:{},collect:{}", entityNumber, baseDataEntityId, bdId);
                            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, collect, rowIndex, fieldKey);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),errCollect:{},baseDataParentJson:{}", errCollect, baseDataParentJson);
                            List<DynamicObject> collectOfDy = removeErrDy(baseDataContainer, baseDataEntityId, errCollect, bdId);
                            LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                            return;
                        }
                    }
                }
                // Still more than one candidate: error 6 on the value column with the key.
                String cellIndex = this.getCellIndex(fieldKey, entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(6, importLog, this.curBillData.getSheetName(),
                    this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNumber), putWhereKey);
            }
        } else {
            // A single candidate is written to the JSON directly.
            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDys, rowIndex, fieldKey);
        }
    }

    /**
     * 去除错误基础资料
     *
     * @param baseDataContainer
     * @param baseDataEntityId
     * @param errCollect
     * @param bdId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private List<DynamicObject> removeErrDy(BaseDataContainer baseDataContainer, String baseDataEntityId, List<Long> errCollect, long bdId) {
        // Kept and rejected records come from the list stored for the kept id; rejected objects
        // are removed from that returned list in place.
        List<DynamicObject> collectOfDy = baseDataContainer.getBasedataIdTable(baseDataEntityId, bdId);
        List<DynamicObject> errCollectOfDy = collectOfDy.stream().filter(dy -> errCollect.contains(dy.getLong("id"))).collect(Collectors.toList());
        collectOfDy.removeAll(errCollectOfDy);
        // Entries of the rejected ids are also removed from the id table, so a later lookup by one
        // of those ids finds nothing.
        errCollect.forEach(id -> baseDataContainer.getBasedataIdTable().remove(baseDataEntityId, id));
        return collectOfDy;
    }

    /**
     * 设置基础资料json值
     *
     * @param property
     * @param entityNumber
     * @param baseDataParentJson
     * @param baseDataJson
     * @param baseDataEntityId
     * @param baseDataDys
     * @param rowIndex
     * @param fieldKey
     */
    @ExcludeFromJacocoGeneratedReport
    private void setBaseDataF7Json(IBasedataField property, String entityNumber, JSONObject baseDataParentJson, JSONObject baseDataJson, String baseDataEntityId, List<DynamicObject> baseDataDys, int rowIndex, String fieldKey) {
        //默认值标记
        Object id = baseDataJson.get("id");
        // An id present before writing means the value arrived with an id, so it is flagged as a
        // default value along with the field's display name.
        if (ObjectUtils.isNotEmpty(id)) {
            baseDataJson.put("$isDefaultValue", "1");
            baseDataJson.put("$fieldNameOfDefaultValue", property.getDisplayName().getLocaleValue());
        }
        //找到基础数据则为其赋值ID
        baseDataJson.put("$basedataentity", baseDataEntityId);
        baseDataJson.put("$basedataBelongEntity", entityNumber);
        // The first candidate's id is written; callers pass either the single match or a list
        // narrowed to one.
        baseDataJson.put("id", baseDataDys.get(0).get("id"));
        baseDataJson.put("$excelIndex", rowIndex);
        baseDataJson.put("$basedataFieldKey", fieldKey);
        // For controlled base data, $useOrgId is the row's use-org id; without one it is 0 when
        // the field has its own org property or there is no main org, else the main-org id (0 when
        // that id is null).
        if (baseDataCtrl.contains(baseDataEntityId)) {
            Object useOrg = baseDataParentJson.get(property.getOrgProp());
            if (useOrg == null) {
                if (mainOrgValue == null || StringUtils.isNotBlank(property.getOrgProp())) {
                    baseDataJson.put("$useOrgId", 0l);
                } else {
                    baseDataJson.put("$useOrgId", ((JSONObject) mainOrgValue).getLong("id") == null ? 0l : ((JSONObject) mainOrgValue).getLong("id"));
                }
            } else {
                baseDataJson.put("$useOrgId", ((JSONObject) useOrg).getLong("id"));
            }
            baseDataJson.put("$isBaseDataCtrl", "1");
        }
        //获取字段基础资料中数据规则所涉及到的字段值
        BOSExpression bosExpression = this.getDataValidateParams().getEntity2DataRuleScript(entityNumber, DataValidateServiceHelper.getPermissionStatus(this.curBillData.getOpType()));
        if (bosExpression != null) {
            Set<String> vars = bosExpression.getVars();
            // Variables of the form "field.attr" not already in the JSON are copied from the
            // record; split with limit 2 turns "dept.org.id" into "org.id".
            vars.stream().filter(key -> key.contains(property.getName() + ".") && !baseDataJson.containsKey(key)).forEach(key -> {
                String[] split = key.split("\\.", 2);
                if (property.getName().equals(split[0])) {
                    String tempKey = split[1];
                    baseDataJson.put(tempKey, baseDataDys.get(0).get(tempKey));
                }
            });
        }

        // Resolved values are kept on the bill per field: the first is stored as an object, a
        // second turns it into an array, and later additions skip ids already in that array.
        Object curBaseDataJson = curBillData.getBaseDataJson(property.getName());
        if (curBaseDataJson != null) {
            if (curBaseDataJson instanceof JSONObject) {
                // The conversion to an array happens without comparing the two ids.
                JSONArray tempArray = new JSONArray();
                tempArray.add(curBaseDataJson);
                tempArray.add(baseDataJson);
                curBillData.setBaseDataJson(property.getName(), tempArray);
            } else if (curBaseDataJson instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) curBaseDataJson;
                if (jsonArray.stream().noneMatch(jsonOb -> ((JSONObject)jsonOb).getLong("id").longValue() == baseDataJson.getLong("id").longValue()) ){
                    ((JSONArray) curBaseDataJson).add(baseDataJson);
                }
                curBillData.setBaseDataJson(property.getName(), curBaseDataJson);
            }
        } else {
            curBillData.setBaseDataJson(property.getName(), baseDataJson);
        }
    }

    /**
     * 添加基础资料实体相关联的数据缓存集合
     * @param baseDataWrappingMap
     * @param billData
     * @param rowJson
     * @param svalueJson
     * @param entityType
     * @param property
     * @param entryPropName
     * @param MulClassTypeToValueTemp
     */
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, ImportBillData billData, JSONObject rowJson, JSONObject svalueJson, MainEntityType entityType, IDataEntityProperty property, String entryPropName, Map<String, String> MulClassTypeToValueTemp) {
        // The clone lets the name key be removed without changing the bill JSON; only
        // $basedataentity is written to the original.
        JSONObject valueJson = svalueJson.clone();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        DynamicObject fieldDy = tplFieldConfig.get(entityType.getName()).get(property.getName());

        String baseDataFormat = StringUtils.isBlank(fieldDy.getString("imptattr"))
            ? "number" : fieldDy.getString("imptattr");

        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityType.getName()).get(property.getName());
        // 使用编号格式且编号与名称属性不同时，不以名称作为查询条件
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat)
                && !bdFieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode())
                .equals(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
            // With number format and distinct number and name properties, the name is dropped so
            // the number alone forms the condition; {number: D01, name: Sales} becomes {number:
            // D01}.
            valueJson.remove(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }

        // An empty condition would give a null key that cannot be looked up later, so the value is
        // skipped.
        if (valueJson.isEmpty()) {
            //获取到的将要以某种基础资料格式作为唯一性检验条件的字段值为null，避免生成key为null的之后无法获取
            LOGGER.info("ExistsValidator.addBaseDataWrap_svalueJson:{},bdFieldMainPropName:{}", svalueJson, bdFieldMainPropName);
            return;
        }

        // The base-data entity is resolved per row because item-class fields choose it from a type
        // cell.
        String baseEntityId = this.handleMulClassBD(rowJson, entityType, property, entryPropName, MulClassTypeToValueTemp);
        // Written on the original JSON so checkBaseDataExists reads the same entity; a blank
        // entity creates no wrapping.
        svalueJson.put("$basedataentity", baseEntityId);
        if (StringUtils.isBlank(baseEntityId)) {
            return;
        }
        // The key joins importing entity, base-data entity and field with "&", matching how
        // queryBaseDataByWrap caches results.
        String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
        String[] extF7UniqueVal = this.getExtF7UniqueVal(entityType.getName(), property.getName());
        // An existing wrapping gets one more condition keyed by the lookup key, so two rows with
        // the same key share one entry.
        if (baseDataWrapping != null) {
            baseDataWrapping.getWhereMap().put(
                getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName, rowJson, extF7UniqueVal), valueJson);
            addSourceCondition(billData, valueJson, baseDataWrapping);
            // The use-org field is the field's own org property; when that is blank and the row
            // has no value for it, the main-org field is used.
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            if (useOrgJson == null && StringUtils.isBlank(useOrgFieldKey)) {
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            }
            // For an existing wrapping, the use-org key is built with the org field's import
            // format (as for a new wrapping) and this field's main-prop names.
            DynamicObject fieldDyOrg = StringUtils.isBlank(useOrgFieldKey) ? null : tplFieldConfig.get(entityType.getName()).get(useOrgFieldKey);
            // Without a template row for the org field, this field's import format is used for the
            // org key.
            String baseDataFormatOrg = fieldDyOrg == null ? baseDataFormat : fieldDyOrg.getString("imptattr");
            baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormatOrg, bdFieldMainPropName, rowJson, extF7UniqueVal));
            baseDataWrapping.setEntryPropName(entryPropName);
        } else {
            // 否则组装进去
            Object putWhereKey = this.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName, rowJson, extF7UniqueVal);
            if (putWhereKey == null) {
                LOGGER.info("ExistsValidator.putWhereKey_valueJson:{},bdFieldMainPropName:{}", valueJson, bdFieldMainPropName);
                return;
            }
            // Select fields are the defaults plus any extra uniqueness fields configured for this
            // entity and field.
            Set<String> defaultF7SelectFields = this.getF7SelectFields(entityType, property);
            addF7ExtUniqueField(defaultF7SelectFields, entityType.getName(), property.getName());
            // The controlled flag is looked up once per new wrapping and remembered in
            // baseDataCtrl for the check pass.
            Boolean aBoolean = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);

            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields);
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            // The stored condition carries the row's values of the extra uniqueness fields, copied
            // into a clone.
            JSONObject valueJsonClone = addExtF7UniqueVal(valueJson, rowJson, extF7UniqueVal);
            baseDataWrapping.putWhere(
                putWhereKey, valueJsonClone);
            addSourceCondition(billData, valueJsonClone, baseDataWrapping);
            baseDataWrapping.setAllowDisableData(this.getDataValidateParams().isAllowDisableData());
            baseDataWrapping.setBaseDataCtrl(aBoolean);
            if (aBoolean) {
                baseDataCtrl.add(baseEntityId);
                LOGGER.info("ExistsValidator_add_baseDataCtrl:{}", baseEntityId);
            }

            // 设置使用组织的值
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);
            if (useOrgJson == null && StringUtils.isBlank(useOrgFieldKey)) {
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
                LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            }
            // A use-org value is set only when the template has a row for the org field, but the
            // field key and organisation entity are set whenever a use-org field exists.
            if (!StringUtils.isBlank(useOrgFieldKey)) {
                DynamicObject fieldDyOrg = tplFieldConfig.get(entityType.getName()).get(useOrgFieldKey);
                if (fieldDyOrg != null) {
                    String baseDataFormatOrg = fieldDyOrg.getString("imptattr");
                    baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormatOrg, bdFieldMainPropName, rowJson, extF7UniqueVal));
                }
                baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
                // The use-org field must be an OrgProp of the entity, since its base entity id is
                // read through that cast.
                baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getProperties().get(useOrgFieldKey)).getBaseEntityId());

            } else {
                // An empty organisation entity marks wrappings with no use-org field.
                baseDataWrapping.setUseOrgEntityNum("");
            }
            baseDataWrapping.setEntryPropName(entryPropName);
            //将数据规则所涉及到的该字段的属性加入基础资料查询字段
            BOSExpression bosExpression = this.getDataValidateParams().getEntity2DataRuleScript(entityType.getName(), DataValidateServiceHelper.getPermissionStatus(this.curBillData.getOpType()));
            if (bosExpression != null) {
                Set<String> selectFields = baseDataWrapping.getSelectFields();
                Set<String> vars = bosExpression.getVars();
                vars.stream().filter(key -> key.indexOf(property.getName() + ".") == 0).forEach(key -> {
                    String[] split = key.split("\\.", 2);
                    selectFields.add(split[1]);
                });
                baseDataWrapping.setSelectFields(selectFields);
            }
            // 设置key的记录
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    private String handleMulClassBD(JSONObject rowJson, MainEntityType entityType, Object property, String entryPropName, Map<String, String> MulClassTypeToValueTemp) {
        // The declared base entity is the default; only ItemClassProp fields may switch to another
        // entity.
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        if (property instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp) property).getTypePropName();
            String typeValue = rowJson.getString(typePropName);
            // A blank type cell reuses the header type remembered for this bill, or "" when there
            // is none, which addBaseDataWrap then skips.
            if (StringUtils.isBlank(typeValue)) {
                return MulClassTypeToValueTemp.getOrDefault(typePropName, "");
            }
            List<ValueMapItem> comboItems = ((ItemClassTypeProp) entityType.getAllFields().get(typePropName)).getComboItems();
            // The type cell text is matched against the type field's combo display names in the
            // current locale; without a match the declared base entity stays.
            Optional<ValueMapItem> optional = comboItems.stream().filter(comboItem -> comboItem.getName().getLocaleValue().equals(typeValue)).findFirst();
            if (optional.isPresent()) {
                baseEntityId = optional.get().getValue();
                // Only header rows record the type for later reuse.
                if (StringUtils.isBlank(entryPropName)) {
                    MulClassTypeToValueTemp.put(typePropName, baseEntityId);
                }
            }
        }
        return baseEntityId;
    }

    /**
     * 获取基础资料的F7各字段选字段
     *
     * @param entityType
     * @param property
     */
    private Set<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty property) {
        //定义查询F7的字段集合
        Set<String> defaultF7SelectFields;
        // HR person query fields select id plus the person entity's main number and name
        // properties.
        if (property instanceof IQueryProp) {//员工
            //HR员工基础资料取其主要属性作为查询字段
            defaultF7SelectFields = Sets.newHashSet("id");

            String baseEntityId = ((IBasedataField) property).getBaseEntityId();
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            defaultF7SelectFields.add((String) hrPersonMainProp.get("number"));
            defaultF7SelectFields.add((String) hrPersonMainProp.get("name"));

            //兼容数据规则所依赖的需要额外查询的数据,如人员信息的签约主体
            addF7SelectFields(defaultF7SelectFields, allRefBdSelectedAtrr, entityType.getName(), property.getName());

        } else {//基础资料
            // Other base data selects id, status and enable plus the configured name and number
            // properties, skipping empty ones.
            defaultF7SelectFields = Sets.newHashSet("id,status,enable".split(","));
            Map<String, Object> fieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext()
                .getEntityBdFieldMainPropName().get(entityType.getName()).get(property.getName());
            String realName = (String) fieldMainPropName.get("name");
            String realNumber = (String) fieldMainPropName.get("number");
            if (StringUtils.isNotEmpty(realName)) {
                defaultF7SelectFields.add(realName);
            }
            if (StringUtils.isNotEmpty(realNumber)) {
                defaultF7SelectFields.add(realNumber);
            }

            addF7SelectFields(defaultF7SelectFields, allRefBdSelectedAtrr, entityType.getName(), property.getName());
        }
        return defaultF7SelectFields;
    }

    /**
     * 兼容数据规则所依赖的需要额外查询的数据,如人员信息的签约主体
     * @param defaultF7SelectFields
     * @param allRefBdSelectedAtrr
     * @param entityName
     * @param propName
     */
    private void addF7SelectFields(Set<String> defaultF7SelectFields, Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr, String entityName, String propName) {
        // Extra select fields needed by data rules are cached per entity, so
        // MethodUtil.getAllRefBdSelectedAtrr runs once per entity.
        Map<String, Set<String>> KeysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityName);
        if (KeysRefBdSelectedAtrr == null) {
            KeysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityName);
            Set<String> strings = KeysRefBdSelectedAtrr.get(propName);
            if (Objects.nonNull(strings)) {
                defaultF7SelectFields.addAll(strings);
            }
            this.allRefBdSelectedAtrr.put(entityName, KeysRefBdSelectedAtrr);
        }
        // The field's extra fields, if any, are added to the caller's set.
        Set<String> sets = KeysRefBdSelectedAtrr.get(propName);
        if (sets != null) {
            defaultF7SelectFields.addAll(sets);
        }
    }

    /**
     * 增加用以确定基本资料唯一性得其他字段
     *
     * @param defaultF7SelectFields
     * @param entityNum
     * @param fieldNum
     */
    private void addF7ExtUniqueField(Set<String> defaultF7SelectFields, String entityNum, String fieldNum) {
        // The configured extra uniqueness fields also become select fields, so grouping can read
        // them on loaded records.
        String[] extF7UniqueVal = this.getExtF7UniqueVal(entityNum, fieldNum);
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)) {
            Collections.addAll(defaultF7SelectFields, extF7UniqueVal);
        }
    }

    /**
     * Each condition records the bill and a value map for plugins reading source conditions in the
     * before-query event.
     */
    private void addSourceCondition(ImportBillData billData, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("data", billData);
        Map<String, Object> map1 = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> entryTemp : valueJson.entrySet()) {
            String key = entryTemp.getKey();
            // The "$bdSplit" key is left out of the value map.
            if ("$bdSplit".equals(key)) {
                continue;
            }
            // For HR person fields each key is renamed through the person main-prop map, so keys
            // name the real property.
            if (baseDataWrapping.isHRPersonProp()) {
                Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                key = (String) hrPersonMainProp.get(key);
            }
            map1.put(key, entryTemp.getValue());
        }
        map.put("val", map1);
        baseDataWrapping.getSourceCondition().add(map);
    }

    /**
     * 处理默认值
     *
     * @param tplFieldDefValue
     * @param key
     * @param dataJson
     * @param allFieldMap
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleDefValue(JSONObject tplFieldDefValue, String key, JSONObject dataJson, Map<String, IDataEntityProperty> allFieldMap) {
        // Defaults are keyed by entity: one object for header fields under the entity's own key
        // and one per entry name.
        JSONObject fieldDefMapOrg = tplFieldDefValue.getJSONObject(key);

        if (fieldDefMapOrg == null || dataJson == null) {
            return;
        }
        // Working on a clone lets the header key be removed without changing the template
        // defaults.
        JSONObject fieldDefMap = fieldDefMapOrg.clone();
        JSONObject fieldDef = fieldDefMap.getJSONObject(key);
        Map<String, Object> defaultValMap = Maps.newHashMap();
        StringBuilder errorMsg = new StringBuilder();
        if (fieldDef != null) {
            fieldDef.forEach((fieldNumber, defValue) -> {
                //动态默认值按表达式计算
                if (defValue.toString().contains("$dynamicFlag_")) {
                    this.handleDynamicDefValue(dataJson, null, allFieldMap, defaultValMap, errorMsg, fieldNumber, defValue);
                } else {
                    // 直接填入默认值
                    dataJson.put(fieldNumber, defValue);
                }
            });
            // After the header is handled its key is removed, so the remaining keys are entry
            // names.
            fieldDefMap.remove(key);
        }

        fieldDefMap.forEach((entryNumber, entryDefValue) -> {
            // A missing entry yields an empty array, so its defaults are skipped.
            JSONArray entityJson = (JSONArray) dataJson.getOrDefault(entryNumber, new JSONArray());
            entityJson.forEach(json -> {
                ((JSONObject) entryDefValue).forEach((fieldNumber, defValue) -> {
                    //动态默认值按表达式计算
                    if (defValue.toString().contains("$dynamicFlag_")) {
                        // Entry defaults get both the header JSON and the entry row, so
                        // expressions can reference either.
                        this.handleDynamicDefValue(dataJson, (JSONObject) json, allFieldMap, defaultValMap, errorMsg, fieldNumber, defValue);
                    } else {
                        // 直接填入默认值
                        ((JSONObject) json).put(fieldNumber, defValue);
                    }
                });
            });
        });
    }

    /**
     * 处理动态默认值，多语言文本字段按各启用语言分别计算
     *
     * @param dataJson
     * @param entryDataJson
     * @param allFieldMap
     * @param defaultValMap
     * @param errorMsg
     * @param fieldNumber
     * @param function
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleDynamicDefValue(JSONObject dataJson, JSONObject entryDataJson, Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap, StringBuilder errorMsg, String fieldNumber, Object function) {
        // The scratch map is shared across calls and emptied first.
        defaultValMap.clear();
        errorMsg.reverse();
        // Removing the marker leaves the expression, where header fields appear as "$name$".
        String valueTemp = function.toString().replace("$dynamicFlag_", "");

        long start = System.currentTimeMillis();
        IDataEntityProperty prop = allFieldMap.get(fieldNumber);
        // Multi-language text is computed once per enabled language into an object keyed by
        // language number.
        if (prop instanceof MuliLangTextProp) {
            JSONObject valueJson = new JSONObject();
            for (EnabledLang lang : enabledLang) {
                String langNumber = lang.getNumber();
                boolean flag = false;
                for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                    if (!valueTemp.contains("$" + entryTemp.getKey() + "$"))
                        continue;
                    // A per-language JSONObject supplies this language's value; any other value is
                    // used as is. If a referenced value is missing, that language is skipped.
                    Object langValue = entryTemp.getValue() instanceof JSONObject
                        ? ((JSONObject) entryTemp.getValue()).get(langNumber) : entryTemp.getValue();
                    if (langValue == null) {
                        flag = true;
                        break;
                    }
                    defaultValMap.put(entryTemp.getKey(), langValue);
                }
                // A language is skipped when any referenced value has no value for it; an
                // evaluation that returns null with an error message is also skipped.
                if (!flag) { // 引用字段缺少该语言的值时不计算
                    Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
                    if (executeResult == null && errorMsg.length() > 0) {
                        LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
                        continue;
                    }
                    // The result is stored as text, so a null result without an error message
                    // becomes "null".
                    valueJson.put(langNumber, String.valueOf(executeResult));
                }
            }
            if (entryDataJson == null) {
                dataJson.put(fieldNumber, valueJson);
            } else {
                entryDataJson.put(fieldNumber, valueJson);
            }
        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            if (entryDataJson == null) {
                for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                    if (valueTemp.contains("$" + entryTemp.getKey() + "$")) {
                        dataJson.put(fieldNumber, entryTemp.getValue());
                        break;
                    }
                }
            }else {
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    if (valueTemp.contains("." + entryTemp.getKey() + ".")) {
                        entryDataJson.put(fieldNumber, entryTemp.getValue());
                        break;
                    }
                }
            }
        } else {

            // Header values referenced as "$key$" become expression variables.
            for (Map.Entry<String, Object> entryTemp : dataJson.entrySet()) {
                if (valueTemp.contains("$" + entryTemp.getKey() + "$")) {
                    defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
                }
            }
            if (entryDataJson != null) {
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    // Entry values are matched by plain substring of their key.
                    if (valueTemp.contains(entryTemp.getKey())) {
                        defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
                    }
                }
            }

            Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
            // On a failed evaluation only a log line is written and the field keeps its current
            // value.
            if (executeResult == null && errorMsg.length() > 0) {
                LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
            } else if (entryDataJson == null) {
                dataJson.put(fieldNumber, executeResult);
            } else {
                entryDataJson.put(fieldNumber, executeResult);
            }
        }

        this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDynamicDefValue",
            System.currentTimeMillis() - start, false);
        this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDynamicDefValue_" + fieldNumber,
            System.currentTimeMillis() - start, false);
    }

    /**
     * Reports update rows of controlled entities whose main organisation differs from the stored
     * record, and skips new and delete templates.
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataCtrlOrg(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer, ImportContext importContext, ImportLog importLog) {
        long start = System.currentTimeMillis();
        // The check keys off the template's import type, not the bill op types.
        String importtype = importContext.getTpl().getString("importtype");
        boolean serialModel  = importContext.isSerialModel();
        // 新增和删除不校验
        if ("new".equalsIgnoreCase(importtype) || "delete".equalsIgnoreCase(importtype)) {
            return;
        }
        Map<Object,DynamicObject> map = Maps.newHashMapWithExpectedSize(baseDataCtrl.size());
        // The main-org field name comes from the first bill's entity and is used for every bill.
        MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        // 串行模式，在这里临时查询修改单据的原主组织
        if (serialModel){
            Map<String, List<ImportBillData>> entityGroupMap = billDataList.stream().filter((x) -> "update".equalsIgnoreCase(x.getOpType()))
                    .collect(Collectors.groupingBy(ImportBillData::getMainEntityId, Collectors.toList()));

            for (Map.Entry<String, List<ImportBillData>> next : entityGroupMap.entrySet()) {
                if (BaseDataServiceHelper.checkBaseDataCtrl(next.getKey())) {
                    List<ImportBillData> vals = next.getValue();
                    List<Object> ids = vals.stream().map(ImportBillData::getPkId).collect(Collectors.toList());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(vals.get(0).getMainEntityId());
                    DynamicObject[] dynamicObjects = helper.queryOriginalArray("id," + entityType.getMainOrg() + ".id",
                            new QFilter[]{new QFilter("id", "in", ids)});
                    // Duplicate ids keep the first record.
                    map.putAll(Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.get("id"), dy2 -> dy2, (x1, x2) -> x1)));
                }
            }
        } else {
            // 非串行模式，直接取出已有的缓存进行校验
            map = baseDataContainer.getExistsEntityDyMap();
        }
        Map<Object, DynamicObject> finalMap = map;
        billDataList.stream().filter((x) -> "update".equalsIgnoreCase(x.getOpType()))
            .forEach(billData -> {
                // Only update bills of controlled entities are compared; a bill without a main-org
                // value or a stored record is skipped.
                if (BaseDataServiceHelper.checkBaseDataCtrl(billData.getMainEntityId())) {
                        DynamicObject dy = finalMap.get(billData.getPkId());
                        JSONObject jObject = billData.getData().getJSONObject(billData.getMainEntityId());
                        JSONObject orgObject = jObject.getJSONObject(entityType.getMainOrg());
                        if (orgObject == null || dy == null ) {
                            return;
                        }
                        // The stored id is read as "<mainOrg>.id", the column queried above.
                        long oldMainOrgId = dy.getLong(entityType.getMainOrg() + ".id");
                        Long newMainOrgId = orgObject.getLong("id");
                        // Any difference gives error 26 on the main-org column at the bill's start
                        // row; for example stored 100 and entered 200.
                        if (newMainOrgId != null && newMainOrgId!=oldMainOrgId) {
                            DynamicObject fieldDy = importContext.getTplFieldConfig().get(billData.getMainEntityId()).get(entityType.getMainOrg());
                            Map<String, Object> bdFieldMainPropName = importContext.getEntityBdFieldMainPropName().get(billData.getMainEntityId()).get(entityType.getMainOrg());
                            String baseDataFormat = fieldDy.getString("imptattr");
                            String fieldKey = DataValidateServiceHelper.getFieldKey(entityType.getMainOrg(), baseDataFormat, bdFieldMainPropName);
                            String cellIndex = this.getCellIndex(fieldKey, billData.getMainEntityId());
                            // The error message shows the entered organisation key, built the same
                            // way as in checkBaseDataExists.
                            Object putWhereKey = this.getPutWhereKey(orgObject, baseDataFormat, bdFieldMainPropName,
                                billData.getData().getJSONObject(billData.getMainEntityId()), getExtF7UniqueVal(billData.getMainEntityId(), MethodUtil.getLevelOneKey(fieldKey)));
                            DataValidateServiceHelper.writeRowErrorLog(26, importLog, billData.getSheetName(),
                                billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, billData.getMainEntityId()), putWhereKey);
                        }
                    }
            });
        this.getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("checkBaseDataCtrlOrg",
            System.currentTimeMillis() - start, false);
    }

    /**
     * 查询hr专项F7查询 id
     * @param baseDataEntityNum F7表单实体id
     * @param selectFields 查询字段集合
     * @param qFilters 查询条件
     * @return 查询结果数据集
     */
    private DataSet queryHrPersonF7(String baseDataEntityNum, Set<String> selectFields, QFilter[] qFilters) {
        // For hrpi_depempf7query, adminorg fields are added to the caller's select set before
        // querying.
        if ("hrpi_depempf7query".equalsIgnoreCase(baseDataEntityNum)) {
            selectFields.add("adminorg.id");
            selectFields.add("adminorg");
        }
        return new HRBaseServiceHelper(baseDataEntityNum).queryMultiEntityDataSet(String.join(",",
                selectFields), qFilters, "", false, 0, 0);
    }

    /**
     * Extra uniqueness fields are configured as a comma-separated list per entity and field; null
     * comes back when no map or no entity entry exists.
     */
    private String[] getExtF7UniqueVal(String entityNum, String fieldNum) {
        Map<String, Map<String, String>> f7UniqueValMap = this.getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(entityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return StringUtils.split(entityMap.get(fieldNum), ",");
            }
        }
        return null;
    }

    /**
     * A clone is always returned; row values of the extra fields are copied in only when both the
     * list and the row are non-empty.
     */
    private JSONObject addExtF7UniqueVal(JSONObject valueJson, JSONObject billJson, String[] extF7UniqueVal) {
        JSONObject clone = valueJson.clone();
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)&&ObjectUtils.isNotEmpty(billJson)) {
            for (String ext : extF7UniqueVal) {
                clone.put(ext, billJson.get(ext));
            }
        }
        return clone;
    }
    /**
     * Runs the base-data query and, when it fails with many OR-ed conditions, halves them and
     * merges the partial results.
     */
    private DataSet smartQueryF7(String baseDataEntityNum, Set<String> selectFields, QFilter[] qFilters,
        boolean isQueryProp, String logKey) {
        DataSet resultDataSet = null;
        try {
            if (isQueryProp) {
                // The nest count of the first filter is how many OR-ed lookup conditions it holds.
                int size = qFilters[0].getNests(false).size();
                LOGGER.info(logKey + "_queryHrPersonF7_qFilters_size:{}", size);
                resultDataSet = this.queryHrPersonF7(baseDataEntityNum, selectFields, qFilters);
                // With more than 500 conditions and an empty result, a StackOverflowError is
                // thrown on purpose to reach the split path below.
                if (size > 500) {
                    DataSet tempDs = resultDataSet.copy();
                    // 触发异常
                    if (!tempDs.hasNext()) {
                        LOGGER.info("smartQueryF7_trigger_StackOverflowError");
                        throw new StackOverflowError();
                    }
                }
            } else {
                // Select fields the entity does not have are removed before querying.
                Set<String> collect = MethodUtil.filterNotExistField(selectFields, baseDataEntityNum);
                LOGGER.info(logKey + "_smartQueryF7_filterNotExistField_collect:{}", collect);
                resultDataSet = new HRBaseServiceHelper(baseDataEntityNum).queryDataSet(
                    "ExistsValidator_validate()", String.join(",", collect), qFilters);
            }
        } catch (Throwable e) {
            // Rebuilds the conditions as a list: the first filter's own condition ANDed with its
            // first nest, then each later nest on its own.
            QFilter baseDataQf = qFilters[0];

            List<QFilter.QFilterNest> nests = baseDataQf.getNests(false);
            List<QFilter> tempList = new ArrayList<>(nests.size());
            QFilter firstQf = new QFilter(baseDataQf.getProperty(), baseDataQf.getCP(), baseDataQf.getValue());
            firstQf.and(nests.get(0).getFilter());
            tempList.add(firstQf);
            AtomicInteger index = new AtomicInteger(0);
            nests.forEach((qFilterNest) -> {
                if (index.get() > 0) {
                    tempList.add(qFilterNest.getFilter());
                }
                index.getAndIncrement();
            });
            LOGGER.info(logKey + "smartQueryF7_tempList.size=" + tempList.size());
            // 条件数量较多时才拆分为两半分别查询
            if (nests.size() < 100) {
                throw e;
            }
            // The list is split in two; each half is OR-ed into one filter that replaces
            // qFilters[0] in the caller's array.
            List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(tempList, 2);
            for (List<QFilter> list : averageAssignList) {
                QFilter newQFilter = null;
                for (QFilter qf : list) {
                    if (newQFilter == null) {
                        newQFilter = qf;
                    } else {
                        newQFilter.or(qf);
                    }
                }
                qFilters[0] = newQFilter;
                MethodUtil.printQfilters(qFilters, logKey + "_smartQueryF7_exception_qFilters");
                // Each half goes through this method again, so a failing half is split again until
                // it succeeds or drops below 100 conditions.
                DataSet subDataSet = smartQueryF7(baseDataEntityNum, selectFields, qFilters, isQueryProp, logKey);
                if (resultDataSet == null) {
                    resultDataSet = subDataSet;
                } else {
                    // Partial results are unioned into one data set.
                    resultDataSet = resultDataSet.union(subDataSet);
                }
            }

        }
        return resultDataSet;
    }

}
