/*
 * Decides for each row of an import whether it is new, an update or a delete. It does this by
 * matching the row's configured unique-key values against records already stored. It also supplies
 * metadata checks, default query filters, permission and organisation lookups for other import
 * steps. analysisComposeDataNewOrUpdate splits each row into one child row per entity key, or one
 * per array element, and runs analysisSimpleDataNewOrUpdate on each group; it then writes op types
 * and primary keys back through the "$groupId" and "$itemId" markers.
 * analysisSimpleDataNewOrUpdate builds one filter per row, loads matches through
 * smartLoadDynamicObjectArray between the beforeLoadEntity and afterLoadEntity plugin events, and
 * collects entry ids for the entry-id checks. LABORREL_STATUS is filled once at class load and
 * read by getDefaultQFilter.
 */
package kd.hr.impt.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 业务操作导入-服务类
 */
public class ImportServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ImportServiceHelper.class);
    /**
     * 预加载
     */
    private static final Set<Long> LABORREL_STATUS = new HashSet<>();

    static {
        // Runs once, when the class loads. It collects the ids of enabled labor relation status
        // records whose labrelstatusprd equals the constant, and getDefaultQFilter later uses them
        // as the "in" list for hrpi_personf7query. If the cache lookup returns null, the set stays
        // empty.
        QFilter qFilter = new QFilter("labrelstatusprd", "=", HIESConstant.LABRELSTATUSPRD_ING);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only "id" is selected, because nothing but the primary key is kept from these records.
        Map<Object, DynamicObject> entityCfMap =
                BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id", new QFilter[]{qFilter, enableFilter});
        if (entityCfMap != null) {
            entityCfMap.values().forEach(labrel -> {
                LABORREL_STATUS.add(labrel.getLong("id"));
            });
        }
    }

    /**
     * 按实体拆分导入数据后分别匹配新增或更新，再将结果回写到原导入数据
     *
     * @param billDataList            导入数据集合
     * @param tplFieldConfig          字段配置信息
     * @param noAdaptBilldatas        不适配的数据集合
     * @param dbRepeatBilldatas       重复适配的数据集合
     * @param dataValidateParams      公共参数实体
     * @param formatFailedRowIndex    格式校验失败的行号
     * @return 已存在的单据集合
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList,
                                                                            Map<String, Map<String, DynamicObject>> tplFieldConfig,
                                                                            Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas,
                                                                            DataValidateParams dataValidateParams,
                                                                            Set<Integer> formatFailedRowIndex) {

        // Gathers the stored records matched in every entity group, keyed by primary key, so a
        // record matched from two groups is held once.
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());

        // 按照物理实体数据格式分组后
        Map<String, List<ImportBillData>> groupMap = Maps.newHashMapWithExpectedSize(6);
        // Each row gets a fresh random "$groupId" before its keys are walked, so the child rows
        // split from it can be brought back together later. For example, a row whose data has key
        // "a" holding an object and key "b" holding an array of two elements yields one child in
        // group "a" and two in group "b", all carrying the same "$groupId".
        for(int i = 0; i < billDataList.size(); i++){
        	ImportBillData billData = billDataList.get(i);
        	// The marker is put before the entry iterator is created, so it shows up among the
        	// keys, and the check below skips it.
        	billData.getData().put("$groupId", UUID.randomUUID().toString());
        	for(Iterator<Map.Entry<String, Object>> it = billData.getData().entrySet().iterator(); it.hasNext();){
        		Map.Entry<String, Object> next = it.next();
        		if(next.getKey().equalsIgnoreCase("$groupId")){
        			continue;
        		}
        		// Groups are keyed by the data key, which is the entity id of the split children;
        		// the list is sized to the whole input as an upper bound.
        		List<ImportBillData> listdata = groupMap.get(next.getKey());
        		if(CollectionUtils.isEmpty(listdata)){
        			listdata = new ArrayList<>(billDataList.size());
        			groupMap.put(next.getKey(), listdata);
        		}
        		// The result is empty when the value under this key is neither a JSON object nor a
        		// JSON array, so such a group can end up with no children.
        		List<ImportBillData> childBillDatas = splitImportBillData(billData, next.getKey());
        		listdata.addAll(childBillDatas);
        	}
        }
        // Regroups the children by their source row's "$groupId" after matching, so each original
        // row can find its own children whichever entity group they went through.
        Map<String, List<ImportBillData>> groupIdMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        for(Iterator<Map.Entry<String, List<ImportBillData>>> it = groupMap.entrySet().iterator(); it.hasNext();){
        	Map.Entry<String, List<ImportBillData>> next = it.next();
        	// Each entity group is matched on its own. analysisSimpleDataNewOrUpdate sets op type
        	// and primary key on these same child objects, and the loop below then collects them.
        	// The result is null for an empty group, hence the null check before merging.
        	Map<Object, DynamicObject> longDynamicObjectMap = analysisSimpleDataNewOrUpdate(next.getValue(), tplFieldConfig, noAdaptBilldatas, dbRepeatBilldatas,
                    dataValidateParams, formatFailedRowIndex);
        	for(ImportBillData bd : next.getValue()){
	        	List<ImportBillData> dblist = groupIdMap.get(bd.getData().get("$groupId"));
	        	if(dblist == null){
	        		dblist = new LinkedList<ImportBillData>();
	        		groupIdMap.put((String)bd.getData().get("$groupId"), dblist);
	        	}
	        	dblist.add(bd);
        	}
            if (longDynamicObjectMap != null) {
                existsDysMap.putAll(longDynamicObjectMap);
            }
        }
        // Write-back. A child whose main entity id equals the row's main entity id gives its op
        // type and primary key to the row itself and to "id" in the row's main JSON object. Every
        // other child targets one element of the array stored under its entity key.
        billDataList.forEach(data ->{
        	List<ImportBillData> childList = groupIdMap.get(data.getData().get("$groupId"));
        	childList.forEach(item -> {
        		if(item.getMainEntityId().equalsIgnoreCase(data.getMainEntityId())){
        			data.setOpType(item.getOpType());
        			data.setPkId(item.getPkId());
        			// This branch reads the row's main entity value as a JSON object, so the main
        			// entity data must be an object, not an array.
        			data.getData().getJSONObject(data.getMainEntityId()).put("id", item.getPkId());
        		}else{
        			JSONArray jsonArray = data.getData().getJSONArray(item.getMainEntityId());
        			// Each child row is matched back to its source entry by the "$itemId" that
        			// splitImportBillData stamped on it. The marker is then stripped from the matched
        			// entry; every entry has its own child, so none of the markers reach the saved data.
        			for (Iterator<Object> iterator1 = jsonArray.stream().iterator(); iterator1.hasNext(); ) {
        				JSONObject next2 = (JSONObject) iterator1.next();
        				if(item.getData().getString("$itemId").equals( next2.getString("$itemId"))){
        					next2.put("$opType", item.getOpType());
        					next2.put("id", item.getPkId());
        					next2.remove("$itemId");
        				}
        			}
        		}
        	});
        	// Only the source row loses its marker; the children still hold theirs but are not
        	// returned.
        	data.getData().remove("$groupId");
        });
        return existsDysMap;
    }

    /**
     * 根据字段配置自动匹配实体
     *
     * @param billDataList            导入数据集合
     * @param tplFieldConfig          字段配置信息
     * @param noAdaptBilldatas        不适配的数据集合
     * @param dbRepeatBilldatas       重复适配的数据集合
     * @param dataValidateParams      公共参数实体
     * @param formatFailedRowIndex    格式校验失败的行号
     * @return 已存在的单据集合
     */
    public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList,
                                                                           Map<String, Map<String, DynamicObject>> tplFieldConfig,
                                                                           Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas,
                                                                           DataValidateParams dataValidateParams,
                                                                           Set<Integer> formatFailedRowIndex) {

        // Null or empty input returns null, not an empty map, so callers must check the result
        // (analysisComposeDataNewOrUpdate does).
        if (billDataList == null || billDataList.size() == 0) {
            return null;
        }

        ImportStart importStart = dataValidateParams.getImportStart();
        // The first row's op type decides delete mode for the whole list. If it is "delete",
        // matched and unmatched rows all become "delete"; otherwise matched rows become "update"
        // and unmatched rows become "new".
        boolean isDeleteOpType = "delete".equals(billDataList.get(0).getOpType());

        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());

        // 每个sheet页数据分别加载实体
        Map<String, List<ImportBillData>> sheetGroupDataList =
                billDataList.stream().collect(Collectors.groupingBy(ImportBillData::getMainEntityId));

        sheetGroupDataList.forEach((entityId, sheetDataList) -> {
            // The main entity type supplies both the property metadata for building keys and the
            // list of entry tables that the entry-id checks walk.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // 查询分录实体
            List<String> entryList = mainEntityType.getAllEntities().entrySet().stream()
                    .filter(entry -> entry.getValue() instanceof EntryType)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // 把待校验的唯一值对应组装成map集合
            Map<String, List<ImportBillData>> uniqueValMap =
                    Maps.newHashMapWithExpectedSize(billDataList.size());

            // Holds the resolved unique-key paths. It is filled only during the first row's pass,
            // then reused by every later row and by the comparison against stored records; its
            // order fixes the order of values in key strings on both sides.
            List<String> uniqueKeyBuilder = Lists.newArrayListWithExpectedSize(billDataList.size());
            // 组装查询条件集合
            List<QFilter> qFilterList =
                    Lists.newArrayListWithCapacity(sheetDataList.size());
            // 当遇到数据格式错误不查询
            // 一行一行拼qfilter
            sheetDataList.forEach(rowData -> {
                QFilter tempQFilter = null;
                JSONObject rowDataJson = rowData.getData().getJSONObject(entityId);

                StringBuilder uniqueValBuilder = new StringBuilder();
                // A copy of the shared params' list, so the extension fields added below stay with
                // this row; only the first row's pass reads it.
                List<String> uniqueKeyFields = new ArrayList<>(dataValidateParams.getUniqueKeyFieldsMap().get(entityId));

                // Holds the extension unique fields for this entity as a comma-separated string. A
                // trailing comma is added so each field can be tested with contains(key + ",")
                // below; e.g. "f1,f2" becomes "f1,f2,".
                String entityExtUniqueVal = "";

                if (ObjectUtils.isNotEmpty(dataValidateParams.getEntityExtUniqueValMap())) {
                    entityExtUniqueVal = dataValidateParams.getEntityExtUniqueValMap().get(entityId);
                    if (StringUtils.isNotEmpty(entityExtUniqueVal)) {
                        entityExtUniqueVal += ",";
                        String[] split = StringUtils.split(entityExtUniqueVal, ",");
                        // Extension fields take part in the key string but are kept out of the
                        // query filter by the test below.
                        uniqueKeyFields.addAll(Arrays.asList(split));
                    }
                }

                // Only the first row of the entity builds the list; later rows see it as non-empty
                // and skip this block.
                if (uniqueKeyBuilder.size() == 0) {
                    // 将基础资料相关字段添加到查询字段list中
                    uniqueKeyFields.forEach(key -> {
                        DynamicProperty property = mainEntityType.getProperty(key);
                        // A basedata field expands into sub-paths chosen by the template's
                        // "imptattr" value through addBasedataPropAttrs, so tplFieldConfig must
                        // hold an entry for every basedata unique field. For example, "dept" with
                        // format "number" becomes "dept.<number property>".
                        if (property instanceof BasedataProp) {
                            DynamicObject fieldDy = tplFieldConfig.get(entityId).get(key);
                            addBasedataPropAttrs(property, fieldDy.getString("imptattr"), uniqueKeyBuilder, key);
                        } else {
                            uniqueKeyBuilder.add(key);
                        }
                    });
                }

                // 根据查询的条件创建filter
                for (String key : uniqueKeyBuilder) {
                    // Keys may be dotted paths built above, so the property is looked up through
                    // MethodUtil.getLevelOneKey rather than by the full key.
                    DynamicProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
                    // A one-element array lets the combo lambda below replace the value in place.
                    Object[] objectValue = new Object[1];
                    if (property instanceof MuliLangTextProp) {
                        // Multi-language text is read from the sub-key for the current language,
                        // e.g. key "name" with language zh_CN reads "name.zh_CN".
                        objectValue[0] = getObjectValue(rowDataJson,
                                key.concat(".").concat(Lang.get().toString()));
                    } else if (property instanceof ComboProp) {
                        // The file holds a combo item's display text; it is swapped for the stored
                        // item value when an item's locale name equals it. With no match, the text
                        // is kept as is.
                        objectValue[0] = getObjectValue(rowDataJson, key);
                        ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                            if (valueMapItem.getName().getLocaleValue().equals(String.valueOf(objectValue[0]))) {
                                objectValue[0] = valueMapItem.getValue();
                            }
                        });
                    } else {
                        objectValue[0] = getObjectValue(rowDataJson, key);
                    }

                    // 编码为空时从编码规则中生成
                    if (objectValue[0] == null && "number".equals(key)) {
                        setRuleNumber(rowData, dataValidateParams.getEntityToNumberKey());
                        objectValue[0] = getObjectValue(rowDataJson, key);
                    }

                    String queryKey = key;
                    // IQueryProp fields are queried by the column name that
                    // MethodUtil.getHRPersonQueryField returns for the key's last segment. The
                    // same swap is redone when stored records are read back.
                    if (property instanceof IQueryProp) {
                        String baseEntityId = ((IBasedataField) property).getComplexType().getName();
                        Map<String, Object> queryField = MethodUtil.getHRPersonQueryField(baseEntityId,
                                property.getName());
                        queryKey = (String) queryField.get(MethodUtil.getLastKey(key));
                    }

                    // The value is appended before the format check, so even a row that builds no
                    // filter gets a key-string entry.
                    uniqueValBuilder.append(",").append(objectValue[0]);

                    // A row that failed format validation stops after its first key: it never adds
                    // a filter, and its key string holds only the first value.
                    if (formatFailedRowIndex.contains(rowData.getStartIndex())) {
                        break;
                    }

                    // Extension fields and empty values are left out of the filter, so a row whose
                    // filter-eligible values are all empty adds no filter at all.
                    if (StringUtils.isEmpty(entityExtUniqueVal) || !entityExtUniqueVal.contains(key + ",")) {
                        if (!ObjectUtils.isEmpty(objectValue[0])) {
                            // The non-empty values of one row are ANDed into a single filter; the
                            // filters of different rows are later ORed or folded into one "in".
                            if (tempQFilter == null) {
                                tempQFilter = new QFilter(queryKey, "=", objectValue[0]);
                            } else {
                                tempQFilter.and(new QFilter(queryKey, "=", objectValue[0]));
                            }
                        }
                    }
                }

                if (tempQFilter != null) {
                    qFilterList.add(tempQFilter);
                }

                // Rows with identical key strings share a list; the matching loop below lets only
                // the first of them update without an error.
                List<ImportBillData> importBillDataList = uniqueValMap.computeIfAbsent(uniqueValBuilder.toString(),
                        val -> new LinkedList<>());
                importBillDataList.add(rowData);
            });

            // 历史模型实体只查询当前版本数据
            List<QFilter> commonFilters = new LinkedList<>();
            // History-model entities are restricted to current-version records, so older versions
            // of the same business object are not matched.
            if (hasHis(entityId)) {
                QFilter isCurQFilter = new QFilter("iscurrentversion", "=", "1");
                commonFilters.add(isCurQFilter);
            }

            // Plugins may replace the filters on args; the lists read back from args, not the
            // local ones, are what gets loaded.
            BeforeLoadEntityEventArgs args = new BeforeLoadEntityEventArgs(importStart.getImportContext());
            args.setBillDatas(sheetDataList);
            args.setqFilters(qFilterList);
            args.setCommonFilters(commonFilters);

            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeLoadEntity", args);

            MethodUtil.printQfilters(args.getqFilters().toArray(new QFilter[0]),
                    "analysisSimpleDataNewOrUpdate_commonFilters_" + entityId);

            // Loads with the filters as the plugins left them, splitting the load on failure when
            // the list is large.
            List<DynamicObject[]> listDys = smartLoadDynamicObjectArray(entityId, args.getqFilters(),
                    args.getCommonFilters(), dataValidateParams);

            AfterLoadEntityEventArgs args1 = new AfterLoadEntityEventArgs(importStart.getImportContext());
            args1.setBillDatas(sheetDataList);
            args1.setListDys(listDys);

            // afterLoadEntity may replace the loaded arrays; the loop below reads them back from
            // args1.
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterLoadEntity", args1);

            // existsUniqueVal holds key strings already matched to a stored record. entryToEntryId
            // maps a tree-entry table alias to the entry ids given in the file. entryIdToLine maps
            // each such id to the first Excel line that used it.
            Set<String> existsUniqueVal = Sets.newHashSetWithExpectedSize(1000);
            Map<String, Set<Long>> entryToEntryId = Maps.newHashMapWithExpectedSize(16);
            Map<Long, Integer> entryIdToLine = Maps.newHashMapWithExpectedSize(sheetDataList.size());

            // 校验重复打标
            args1.getListDys().forEach(arrays -> {
                // The key string of each stored record is rebuilt in uniqueKeyBuilder order, with
                // null written as "", so it can be looked up in uniqueValMap.
                for (DynamicObject dy : arrays) {
                    StringBuilder uniqueValBuilderDy = new StringBuilder();
                    uniqueKeyBuilder.forEach(key -> {
                        DynamicProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
                        if (property instanceof IQueryProp) {
                            String baseEntityId = ((IBasedataField) property).getComplexType().getName();
                            Map<String, Object> queryField = MethodUtil.getHRPersonQueryField(baseEntityId,
                                    property.getName());
                            // Only the local lambda parameter changes here; uniqueKeyBuilder keeps
                            // its original paths.
                            key = (String) queryField.get(MethodUtil.getLastKey(key));
                        }
                        String valStr = dy.getString(key);
                        uniqueValBuilderDy.append(",").append(valStr == null ? "" : valStr);
                    });
                    List<ImportBillData> importBillDataList = uniqueValMap.get(uniqueValBuilderDy.toString());
                    if (ObjectUtils.isNotEmpty(importBillDataList)) {
                        AtomicInteger index = new AtomicInteger();
                        importBillDataList.forEach(importBillData -> {
                            // Every row sharing this key string receives this record's primary
                            // key, including rows flagged below as repeats.
                            importBillData.setPkId(dy.getPkValue());
                            // 判断是否已经存在重复数据
                            if (existsUniqueVal.contains(uniqueValBuilderDy.toString())) {
                                dbRepeatBilldatas.add(importBillData);
                            } else if (entryList.size() > 0) {
                                // 校验entryId
                                checkEntryIdExists(importStart, entityId, entryList, dy, importBillData,
                                        entryToEntryId, entryIdToLine);
                            }
                            if (isDeleteOpType) {
                                importBillData.setOpType("delete");
                            } else {
                                importBillData.setOpType("update");
                            }
                            if (index.get() > 0) {
                                String tip = String.format(Locale.ROOT, ResManager.loadKDString(
                                        "已取消该条数据入库。原因:更新场景下不能重复更新，与源文件第%1$s行数据重复，请检查。",
                                        "ImportServiceHelper_0", "hrmp-hies-import",
                                        new Object[0]),
                                        importBillDataList.get(0).getStartIndex());
                                ImportRowErrorLog errorLog =
                                        new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                                importBillData.getEndIndex(), importBillData.getStartIndex(), tip,
                                                importStart.getImportContext().getImportLog());
                                importStart.writeRowErrorLog(errorLog);
                            }
                            index.getAndIncrement();
                        });
                        // The key string is recorded only after its rows are handled, so the
                        // repeat check above fires only for the second and later stored records
                        // with the same key.
                        existsUniqueVal.add(uniqueValBuilderDy.toString());
                        // In serial mode the matched records are not returned to the caller.
                        if (!dataValidateParams.isSerialModel()) {
                            Object pkid = dy.get("id");
                            existsDysMap.put(pkid, dy);
                        }
                    }
                }
            });

            // 未匹配到已有数据的行标记为新增或删除
            uniqueValMap.forEach((key, value) -> {
                // Key strings that no stored record produced mean their rows had no match.
                if (!existsUniqueVal.contains(key)) {
                    if (isDeleteOpType) {
                        value.forEach(importBillData -> importBillData.setOpType("delete"));
                    } else {
                        value.forEach(importBillData -> {
                            importBillData.setOpType("new");
                            // New rows register their tree-entry ids too, so the same id on two
                            // lines, or an id already in the database, is still caught.
                            checkEntryIdExistsOfNew(mainEntityType, entityId, entryList, importBillData,
                                    entryToEntryId, entryIdToLine, importStart.getImportContext().getImportLog());
                        });
                        // Fills empty numbers of the new rows from the code rule; rows already
                        // numbered while building filters are left alone.
                        setRuleNumber(value, dataValidateParams.getEntityToNumberKey());
                    }

                    // Every unmatched row, whether marked new or delete, is reported in
                    // noAdaptBilldatas.
                    noAdaptBilldatas.addAll(value);
                }
            });

            // Runs once per entity, after all rows have registered their tree-entry ids.
            tipEntryIdExists(importStart, sheetDataList, mainEntityType, entryToEntryId, entryIdToLine);
        });

        return existsDysMap;
    }

    /**
     * entryId已经到其它行存在，提示数据有问题,不可操作
     *
     * @param importStart
     * @param sheetDataList
     * @param mainEntityType
     * @param entryToEntryId
     * @param entryIdToLine
     */
    @ExcludeFromJacocoGeneratedReport
    public static void tipEntryIdExists(ImportStart importStart,
                                        List<ImportBillData> sheetDataList,
                                        MainEntityType mainEntityType,
                                        Map<String, Set<Long>> entryToEntryId,
                                        Map<Long, Integer> entryIdToLine) {
        // With no tree-entry ids collected there is nothing to query.
        if (entryToEntryId.size() == 0) return;
        DBRoute dbRoute = new DBRoute(mainEntityType.getDBRouteKey());
        // The table name comes from the entry alias, and the Long ids are joined straight into the
        // IN list.
        String sql = "select fentryid from %s where fentryid in (%s)";
        StringBuilder filter = new StringBuilder();
        for (Map.Entry<String, Set<Long>> entry : entryToEntryId.entrySet()) {
            // The builder is reused, so it is cleared for each table.
            filter.setLength(0);
            entry.getValue().forEach(key -> {
                filter.append(key).append(",");
            });
            // Drops the trailing comma. Each set stored in the map got at least one id when it was
            // put, so the builder is never empty here.
            filter.deleteCharAt(filter.length() - 1);
            DataSet dataSet = DB.queryDataSet("ImportServiceHelper.analysisSimpleDataNewOrUpdate",
                    dbRoute, String.format(sql, entry.getKey(), filter.toString()));
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Each id found in the table is mapped back to the first Excel line recorded for
                // it, and error 31 is logged with that line and the id. The sheet name is taken
                // from the first row of the sheet.
                Integer index = entryIdToLine.get(row.getLong(0));
                DataValidateServiceHelper.writeRowErrorLog(31, importStart.getImportContext().getImportLog(), sheetDataList.get(0).getSheetName(), index, index, index,
                        row.getLong(0));
            }
        }
    }

    /**
     * Applies the single-row version to each row in list order.
     */
    public static void setRuleNumber(List<ImportBillData> billDataList, Map<String, String> entityToNumberKey) {
        billDataList.stream().forEach(data -> setRuleNumber(data, entityToNumberKey));
    }

    /**
     * The number field name comes from entityToNumberKey and defaults to "number". A value is
     * generated only when the main JSON object exists and its number is blank, using the entity's
     * first code rule against a new empty object of that entity. With no code rule, the number
     * stays blank.
     */
    private static void setRuleNumber(ImportBillData billData, Map<String, String> entityToNumberKey) {
        String mainEntityId = billData.getMainEntityId();
        String number = entityToNumberKey.getOrDefault(mainEntityId, "number");
        if (billData.getData().getJSONObject(mainEntityId) != null && StringUtils.isBlank(billData.getData().getJSONObject(mainEntityId).getString(number))) {
            List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(mainEntityId);
            if (allCodeRule != null && !allCodeRule.isEmpty()) {
                billData.getData().getJSONObject(billData.getMainEntityId()).put(number,
                        CodeRuleServiceHelper.getNumber(allCodeRule.get(0),
                                BusinessDataServiceHelper.newDynamicObject(mainEntityId)));

            }
        }
    }

    /**
     * 判断entryId是否存在且有效
     *
     * @param importStart
     * @param entityId
     * @param entryList
     * @param dy
     * @param importBillData
     */
    private static void checkEntryIdExists(ImportStart importStart, String entityId,
                                           List<String> entryList, DynamicObject dy,
                                           ImportBillData importBillData,
                                           Map<String, Set<Long>> entryToEntryId,
                                           Map<Long, Integer> entryIdToLine) {
        // Only entry tables present in the row's JSON are checked. Each entry line's "<entry>_id"
        // is compared with the ids of that entry in the matched stored record.
        entryList.stream()
                .filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
                .forEach(entryNum1 -> {
                    DynamicObjectCollection entryCollection = dy.getDynamicObjectCollection(entryNum1);
                    JSONArray jsonArray = importBillData.getData().getJSONObject(entityId).getJSONArray(entryNum1);
                    if (jsonArray != null) {
                        jsonArray.forEach(jsonOb -> {
                            //判断是否存在且有效
                            int index = ((JSONObject) jsonOb).getIntValue("$excelIndex");
                            try {
                                Long aLong = ((JSONObject) jsonOb).getLong(entryNum1 + "_id");
                                if (aLong == null) {
                                    // A missing id is an error only when the row's op type, as it
                                    // stands at this call, is "update"; otherwise the line is
                                    // skipped silently.
                                    if (importBillData.getOpType().equals("update")) {
                                        DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(), importBillData.getSheetName(), index, index, index);
                                    }
                                    return;
                                }
                                // The id is accepted when the stored entry is non-empty and at
                                // least one of its rows has this id. An empty stored entry, or no
                                // match, falls through to the checks below.
                                if (entryCollection.size() != 0 && !entryCollection.stream().noneMatch(dyTemp -> dyTemp.getLong("id") == aLong.longValue())) {
                                    return;
                                }
                                // An unknown id on an ordinary entry is an error right away. Tree
                                // entries instead go on to the cross-line and database checks.
                                if(!(dy.getDynamicObjectType().getProperty(entryNum1) instanceof TreeEntryProp)){
                                    DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(), importBillData.getSheetName(), index, index, index);
                                    return;
                                }
                                String tableName = ((MainEntityType)dy.getDynamicObjectType()).getAllEntities().get(entryNum1).getAlias();
                                Set<Long> ids = entryToEntryId.getOrDefault(tableName, new HashSet<>());
                                ids.add(aLong);
                                entryToEntryId.put(tableName, ids);
                                // The same tree-entry id on a second line logs error 32 with both
                                // lines; the first line stays recorded.
                                if(entryIdToLine.containsKey(aLong)){
                                    DataValidateServiceHelper.writeRowErrorLog(32, importStart.getImportContext().getImportLog(), importBillData.getSheetName(), index , index, index, aLong,
                                            entryIdToLine.get(aLong));
                                }else{
                                    entryIdToLine.put(aLong, index);
                                }
                            } catch (Exception exception) {
                                LOGGER.info("ImportServiceHelper.checkEntryIdExists(),error:{}", exception.getMessage());
                                DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(), importBillData.getSheetName(), index, index, index);
                            }
                        });
                    }
                });
    }

    /**
     * For new rows only tree-entry ids are collected; missing ids and ids on ordinary entries are
     * ignored. The same id on two lines logs error 32, and the database check in tipEntryIdExists
     * follows later.
     */
    public static void checkEntryIdExistsOfNew(MainEntityType mainEntityType, String entityId,
                                               List<String> entryList,
                                               ImportBillData importBillData,
                                               Map<String, Set<Long>> entryToEntryId,
                                               Map<Long, Integer> entryIdToLine, ImportLog importLog) {
        entryList.stream().filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
                .forEach(entryNum -> {
                    JSONArray jsonArray = importBillData.getData().getJSONObject(entityId).getJSONArray(entryNum);
                    if(jsonArray != null){
                        jsonArray.forEach(jsonOb->{
                            Long aLong = ((JSONObject) jsonOb).getLong(entryNum + "_id");
                            int index = ((JSONObject) jsonOb).getIntValue("$excelIndex");
                            if(aLong == null){
                                return;
                            }else if(mainEntityType.getAllEntities().get(entryNum) instanceof TreeEntryType){
                                String tableName = mainEntityType.getAllEntities().get(entryNum).getAlias();
                                Set<Long> ids = entryToEntryId.getOrDefault(tableName, new HashSet<>());
                                ids.add(aLong);
                                entryToEntryId.put(tableName, ids);
                                if(entryIdToLine.containsKey(aLong)){
                                    DataValidateServiceHelper.writeRowErrorLog(32, importLog, importBillData.getSheetName(), index , index, index, aLong,
                                            entryIdToLine.get(aLong));
                                }else{
                                    entryIdToLine.put(aLong, index);
                                }
                            }
                        });
                    }
                });
    }

    @ExcludeFromJacocoGeneratedReport
    private static List<ImportBillData> splitImportBillData(ImportBillData data, String entityId){
    	// An object value gives one child holding it. An array value gives one child per element,
    	// each element stamped in place with a random "$itemId" shared with its child so the
    	// write-back can find it. Any other value gives an empty list.
    	Object groupId = data.getData().get("$groupId");
    	List<ImportBillData> list = new LinkedList<>();
    	Object sourceobj = data.getData().get(entityId);
    	if(sourceobj instanceof JSONObject){
    		ImportBillData newbill = createNewImportBillData(data, entityId);
    		JSONObject newobj = new JSONObject();
    		// The child's data holds the source object itself, not a copy, so values written
    		// during matching, such as a generated number, land in the source row as well.
    		newobj.put(entityId, sourceobj);
    		newobj.put("$groupId", groupId);
    		newbill.setData(newobj);
    		list.add(newbill);
    	}else if(sourceobj instanceof JSONArray){
    		JSONArray sour = (JSONArray)sourceobj;
    		for (Object so : sour) {
    			JSONObject next2 = (JSONObject) so;
    			next2.put("$itemId", UUID.randomUUID().toString());
    			ImportBillData newbill = createNewImportBillData(data, entityId);
    			JSONObject newobj = new JSONObject();
    			// The element is shared by reference, like the object case above, so the "$itemId"
    			// and any values set during matching are visible in the source array.
    			newobj.put(entityId, next2);
    			newobj.put("$groupId", groupId);
    			newobj.put("$itemId", next2.get("$itemId"));
    			newbill.setData(newobj);
    			list.add(newbill);
			}
    	}
    	return list;
    }

    @ExcludeFromJacocoGeneratedReport
    private static ImportBillData createNewImportBillData(ImportBillData data, String entityId){
    	// Copies the op type, line indexes and sheet name. The main entity id becomes the split
    	// key, and the caller sets the data.
    	ImportBillData newbill = new ImportBillData();
		newbill.setOpType(data.getOpType());
		newbill.setBillIndex(data.getBillIndex());
		newbill.setEndIndex(data.getEndIndex());
    	newbill.setMainEntityId(entityId);
    	newbill.setSheetName(data.getSheetName());
    	newbill.setStartIndex(data.getStartIndex());
    	return newbill;
    }

    /**
     * 获取原数据的值
     *
     * @param rowDataJson
     * @param key
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getObjectValue(JSONObject rowDataJson, String key) {
        Object value;
        // A dotted key reads one level down: "dept.number" returns rowDataJson["dept"]["number"].
        // A missing parent object yields "" rather than null, and only the first two segments are
        // used.
        if (key.contains(".")) {
            String[] split = key.split("\\.");
            value = rowDataJson.getJSONObject(split[0]) == null ? "" : rowDataJson.getJSONObject(split[0]).get(split[1]);
        } else {
            value = rowDataJson.get(key);
        }
        return value;
    }

    /**
     * @param basedataEntityId 实体Id
     * @param isAllowDisableData 是否允许禁用数据
     * @description 导入模式设置默认查询条件
     * @return: java.util.List<kd.bos.orm.query.QFilter>
     */
    public static List<QFilter> getDefaultQFilter(String basedataEntityId, boolean isAllowDisableData) {
        // Example: a history-model entity that has an "enable" field, with isAllowDisableData
        // false, gets iscurrentversion=1 and enable=1.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        if (hasHis(basedataEntityId)) {
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        if (hasEnable(basedataEntityId) && !isAllowDisableData) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        if (hasInitstatus(basedataEntityId)) {
            qFilters.add(new QFilter("initstatus", "=", "2"));
        }

        // The three person query entities all get datastatus=1, plus filters specific to each one.
        if ("hrpi_personf7query".equals(basedataEntityId) || "hrpi_depempf7query".equals(basedataEntityId) || "hrpi_employeef7query".equals(basedataEntityId)) {
            qFilters.add(new QFilter("datastatus", "=", "1"));
            if ("hrpi_depempf7query".equals(basedataEntityId)) {
                qFilters.add(new QFilter("otclassify", "=", HIESConstant.OTCLASSIFY_1010));
            } else if ("hrpi_employeef7query".equals(basedataEntityId)) {
                qFilters.add(new QFilter("businessstatus", "=", "1"));
                qFilters.add(new QFilter("islatestrecord", "=", "1"));
                qFilters.add(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
                qFilters.add(new QFilter("hrpi_empposorgrel.iscurrentversion", "=", "1"));
            } else if ("hrpi_personf7query".equals(basedataEntityId)) {
                qFilters.add(new QFilter("hrpi_empentrel.islatestrecord", "=", "1"));
                qFilters.add(new QFilter("hrpi_empposorgrel.empposing", "=", "1"));
                qFilters.add(new QFilter("hrpi_empentrel.laborrelstatus", "in", LABORREL_STATUS));
                qFilters.add(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
            }
        }
        return qFilters;
    }

    /**
     * @param basedataEntityId 实体Id
     * @description 判断是否存在初始化状态字段
     * @return: boolean
     */
    private static boolean hasInitstatus(String basedataEntityId) {
        // Only properties with a non-blank alias, that is, stored columns, count.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
        return mainType.getProperties().stream()
                .filter(field -> StringUtils.isNotBlank(field.getAlias()))
                .map(IMetadata::getName)
                .anyMatch(pro -> pro.equals("initstatus"));
    }

    /**
     * @param basedataEntityId 实体Id
     * @description 判断是否存在生效字段
     * @return: boolean
     */
    private static boolean hasEnable(String basedataEntityId) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
        return mainType.getProperties().stream()
                .filter(field -> StringUtils.isNotBlank(field.getAlias()))
                .map(IMetadata::getName)
                .anyMatch(pro -> pro.equals("enable"));
    }

    /**
     * @param entityNumber 实体编码
     * @description 判断是否需要加载历史模型插件
     * @return: boolean
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        // True for a history entity that has both "boid" and "iscurrentversion", or for any entity
        // with a history-model basedata field.
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
        boolean boid = allFields.containsKey("boid");
        boolean isCurrentVersion = allFields.containsKey("iscurrentversion");
        if (boid && isCurrentVersion) {//历史型实体
            return true;
        } else {
            for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : allFields.entrySet()) {
                IDataEntityProperty value = entityPropertyEntry.getValue();
                if (value instanceof HisModelBasedataProp || value instanceof MulHisModelBasedataProp) { //含有历史型基础资料
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param basedataEntityId 实体Id
     * @description 判断是否为历史模型实体
     * @return: boolean
     */
    public static boolean hasHis(String basedataEntityId) {
        // The entity's template type comes from HisCommonService; only the two time-sequence
        // templates count as history models.
        String entityType = HisCommonService.getInstance().entityInhRelation(basedataEntityId);
        return EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType) || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType);
    }

    /**
     * 判断是否含有历史基础资料
     *
     * @param basedataEntityId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean isContainHisModelBD(String basedataEntityId) {
        // Returns at the first single or multi history-model basedata field found.
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(basedataEntityId).getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : allFields.entrySet()) {
            IDataEntityProperty value = entityPropertyEntry.getValue();
            if (value instanceof HisModelBasedataProp || value instanceof MulHisModelBasedataProp) { //含有历史型基础资料
                return true;
            }

        }
        return false;
    }

    /**
     * @description 查询国家信息，按区号和二字码映射国家编码
     */
    public static Map<String, String> getCountries() {

        // Enabled countries sorted by id ascending. Area code and two-letter code share one map,
        // so a code used by two countries maps to the later one, which has the higher id.
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = orm.query("bd_country", "id,number,areacode,twocountrycode",
                new QFilter[]{new QFilter("enable", "=", "1")}, "id asc");

        Map<String, String> countries = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            countries.put(dynamicObject.getString("areacode"), dynamicObject.getString("number"));
            countries.put(dynamicObject.getString("twocountrycode"), dynamicObject.getString("number"));
        }

        return countries;
    }

    /**
     * 根据不同的baseDataFormatValue返回where比较用的key
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getPutWhereKey(JSONObject valueJson, String baseDataFormatValue, Map<String, Object> bdFieldMainPropName) {
        // A null value object gives "" instead of null.
        if (valueJson == null) return "";
        // For "number_name" the key is number, then the "$bdSplit" separator, then name, with
        // missing parts as ""; e.g. "A01", "-" and "Sales" give "A01-Sales".
        if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
            String realNumber = (String) bdFieldMainPropName.get("number");
            String realName = (String) bdFieldMainPropName.get("name");
            return valueJson.getOrDefault(realNumber, "").toString() + valueJson.getOrDefault("$bdSplit", "").toString() + valueJson.getOrDefault(realName, "").toString();
        } else {
            // The format name is looked up in bdFieldMainPropName: a String names the property to
            // read, a LongProp parses "id" as a long, a TextProp returns "id" as text, and
            // anything else gives null.
            Object val = bdFieldMainPropName.get(baseDataFormatValue);
            if (val instanceof String) {
                String realProName = (String) val;
                return valueJson.getString(realProName);
            } else if (val instanceof LongProp) {
                return Long.parseLong(valueJson.getString("id"));
            } else if (val instanceof TextProp) {
                return valueJson.getString("id");
            }
        }
        return null;
    }

    public static DynamicObject[] loadDynamicObjects(List<Object> ids, String enitynumber) {
        // Loads full objects by primary key using the entity's cached runtime type.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(enitynumber);
        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }

    /**
     * 获取当前用户在实体上有权限的组织
     *
     * @param enitytId 实体id
     * @param appId    应用id
     * @return HasPermOrgResult 权限控制结果类
     */
    public static HasPermOrgResult getEntityHasPermOrg(String enitytId, String appId) {
        // The organisations the current user may use for this entity under its permission org view
        // scheme; the last argument is a fixed permission item id passed as given.
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(enitytId);
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, enitytId, "47150e89000000ac");
    }

    /**
     * 获取实体权限组织视图方案下的全部组织id
     *
     * @param enitytId 实体id
     * @return List<Long> 组织id集合
     */
    public static List<Long> getEntityHasPermOrgId(String enitytId) {
        // All organisations in the entity's view scheme, with no per-user filtering.
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(enitytId);
        return OrgUnitServiceHelper.getAllOrg(orgViewType);
    }

    /**
     * 判断组织是否有指定的职能
     *
     * @param orgID       组织id
     * @param orgFunction 职能id
     * @return Boolean True
     * @see OrgService#checkOrgFunction(Long, String)
     */
    public static boolean checkOrgFunction(Long orgID, String orgFunction) {
        // A new OrgService is created for each call.
        OrgService service = new OrgService();
        return service.checkOrgFunction(orgID, orgFunction);
    }

    /**
     * @param orgIds 权限组织集合
     * @description getMainorgQfilter
     * @return: kd.bos.orm.query.QFilter
     */
    public static QFilter getMainOrgQfilter(List<Long> orgIds) {
        return new QFilter("id", "in", orgIds);
    }

    /**
     * 获取基础资料字段的数据规则过滤条件
     */
    public static QFilter getDataRuleForBdProp(String entityId, String appId, String permItemId, IDataEntityProperty prop) {
        // The property name is passed in place of the prop itself, and the permission item id
        // moves to the last argument.
        return DataValidateServiceHelper.getDataRuleForBdProp(entityId, appId, prop.getName(), permItemId);
    }

    /**
     * 处理分拆加载
     *
     * @param entityId
     * @param qFilterList
     * @param commonFilters
     * @return
     */
    private static List<DynamicObject[]> smartLoadDynamicObjectArray(String entityId, List<QFilter> qFilterList,
                                                                     List<QFilter> commonFilters,
                                                                     DataValidateParams dataValidateParams) {
        List<DynamicObject[]> listDys = new LinkedList<>();
        // With no row filters, nothing is queried and the result is empty.
        if (ObjectUtils.isEmpty(qFilterList)) {
            return listDys;
        }
        // 用in方法进行优化
        String tempUniValStr = dataValidateParams.getImportStart().getImportContext().getEntityIdToUniqueValMap().get(entityId);
        List<Object> temps = parseSingleUniqueValQFilter(qFilterList, StringUtils.split(tempUniValStr, ",").length == 1);

        QFilter qFilter = null;

        if (CollectionUtils.isNotEmpty(temps)) {
            // The property of the first filter stands for all of them, which holds only in the
            // single-field case.
            qFilter = new QFilter(qFilterList.get(0).getProperty(), "in", temps);
        } else {
            // 把查询条件合并成一个大的查询条件
            for (QFilter qf : qFilterList) {
                if (qFilter == null) {
                    // The first filter is copied so the OR calls below do not change the caller's
                    // filter; the others are appended as they are.
                    qFilter = qf.copy();
                } else {
                    qFilter.or(qf);
                }
            }
        }

        if (qFilter == null) {
            // A filter that matches no record, so the load still runs but returns nothing.
            qFilter = new QFilter("1", "!=", 1);
        }
        // 把所有过滤条件合并在一起
        List<QFilter> tempList = new ArrayList<>(2);
        tempList.add(qFilter);
        if (CollectionUtils.isNotEmpty(commonFilters)) {
            tempList.addAll(commonFilters);
        }

        // If the load throws and there are at least 100 filters, the list is split into two halves
        // by averageAssign and each half is loaded recursively, the results being concatenated.
        // E.g. 400 failing filters retry as two loads of 200, which may split again; under 100 the
        // error is rethrown.
        try {
            MethodUtil.printQfilters(qFilterList.toArray(new QFilter[0]), "smartLoadDy_load_qFilterList_" + entityId);
            long start = System.currentTimeMillis();
            DynamicObject[] dynamicObjects =
                    new HRBaseServiceHelper(entityId).loadDynamicObjectArray(tempList.toArray(new QFilter[0]));
            // Load time is recorded in the import monitor under a name tied to the entity.
            dataValidateParams.getImportStart().getMonitor().addExistsValidatorStat("smartLoadDy_load_" + entityId,
                    System.currentTimeMillis() - start, false);
            listDys.add(dynamicObjects);
        } catch (Throwable e) {
            LOGGER.info("smartLoadDynamicObjectArray_qFilterList.size=" + qFilterList.size());
            if (qFilterList.size() < 100) {
                throw e;
            }
            List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(qFilterList, 2);
            averageAssignList.forEach(list -> {
                List<DynamicObject[]> subDys = smartLoadDynamicObjectArray(entityId, list, commonFilters,
                        dataValidateParams);
                listDys.addAll(subDys);
            });
        }

        return listDys;
    }

    /**
     * Returns the filter values only when the unique key is a single field; otherwise an empty
     * list sends the caller to the OR path.
     */
    private static List<Object> parseSingleUniqueValQFilter(List<QFilter> qFilterList, boolean isSingleUniqueVal) {
        List<Object> temps = new LinkedList<>();
        if (isSingleUniqueVal) {
            qFilterList.forEach(qFilter -> {
                temps.add(qFilter.getValue());
            });
        }
        return temps;
    }


    /**
     * 将基础资料相关的属性添加到属性查询集合中
     *
     * @param property
     * @param baseDataFormatValue
     * @param uniqueKeyBuilder
     * @param key
     */
    @ExcludeFromJacocoGeneratedReport
    private static void addBasedataPropAttrs(DynamicProperty property, String baseDataFormatValue, List<String> uniqueKeyBuilder, String key) {
        // QueryProp fields use the literal "number" and "name", while other basedata fields use
        // the main number and name property names of their entity from getBdMainProp.
        // "number_name" adds name before number, an order that fixes the key string; any other
        // format adds nothing.
        if (property instanceof QueryProp) {
            switch (baseDataFormatValue) {
                case "number":
                    uniqueKeyBuilder.add(key.concat(".").concat("number"));
                    break;
                case "name":
                    uniqueKeyBuilder.add(key.concat(".").concat("name"));
                    break;
                case "number_name":
                    uniqueKeyBuilder.add(key.concat(".").concat("name"));
                    uniqueKeyBuilder.add(key.concat(".").concat("number"));
                    break;
            }
        } else {
            BasedataProp bdProp = (BasedataProp) property;
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdProp.getComplexType().getName());
            String number = (String) bdMainProp.get("number");
            String name = (String) bdMainProp.get("name");
            switch (baseDataFormatValue) {
                case "number":
                    uniqueKeyBuilder.add(key.concat(".").concat(number));
                    break;
                case "name":
                    uniqueKeyBuilder.add(key.concat(".").concat(name));
                    break;
                case "number_name":
                    uniqueKeyBuilder.add(key.concat(".").concat(name));
                    uniqueKeyBuilder.add(key.concat(".").concat(number));
                    break;
            }
        }
    }

    /**
     * 判断实体的使用组织字段是否为组织字段
     *
     * @param entityId
     * @return
     */
    public static boolean isBuBaseData(String entityId) {
        // True only when "useorg" is an organisation property; an absent "useorg" gives false.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        IDataEntityProperty property = (IDataEntityProperty)dataEntityType.getProperties().get("useorg");
        boolean isBuBd = property instanceof OrgProp;
        return isBuBd;
    }

    /**
     * Copies each object's create org into both "useorg" and "org" in memory; nothing is saved
     * here.
     */
    public static void setUseOrgFieldValue(DynamicObject[] dynamicObjects){
         for (DynamicObject dy : dynamicObjects) {
             dy.set("useorg",dy.get("createorg"));
             dy.set("org", dy.get("createorg"));
         }
    }



}
