/*
 * Turns parsed import rows (ImportBillData, which holds a JSON object per entity name) into
 * DynamicObjects ready for saving. toDynamicObject chooses the path from the template's import
 * type or a group type: new rows clone a blank template object, and update rows reuse bills that
 * already exist. Both paths fill fields through setValues. setValues sends each value to
 * getPropValue, which splits by serial or concurrent mode; both modes first try
 * getCommonPropValue, which may recurse into entry rows. Every field or row failure is written
 * through importStart as a row error log, and that row is left out of the result. Base data,
 * existing bills and combo item maps come from the shared import context and the dispatcher.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.STConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

public class DataConvertDynamicObject {
    private static Log log = LogFactory.getLog(DataConvertDynamicObject.class);
    /**
     * Row error text used when an update row's primary key has no loaded or cached bill.
     */
    public static final String NO_CACHE_ERROR = "can not find dynamicObject from cache";
    protected ImportStart importStart;

    private InstoreDispatcher dispatcher;

    /**
     * Read once from the template's "importtype" at construction; compared against "new", "update"
     * and "updateandnew".
     */
    protected String importtype;

    public DataConvertDynamicObject(ImportStart importStart, InstoreDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;
        this.importtype = this.importStart.getImportContext().getTpl().getString("importtype");
    }

    /**
     * The template import type is checked before groupType, so a template type of "new" sends
     * every row down the new path whatever groupType says. For "updateandnew", rows are grouped by
     * their own opType and this method calls itself with groupType "update" and then "new".
     * Because importtype is still "updateandnew" in those calls, the groupType checks pick the
     * branch. Rows whose opType is neither value are not converted. In the returned array, updated
     * bills come before new ones.
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] toDynamicObject(final List<ImportBillData> tempBilldatas, final String groupType,
        final DynamicObject blankDynamicObject) {
        List<DynamicObject> billObjs = new ArrayList<>(tempBilldatas.size());
        // new / update / updateandnew
        if ("new".equals(this.importtype) || "new".equals(groupType)) {
            // One global id is reserved per row, and ids[i] is used only when row i has no pk yet.
            // With three rows where the second already has a pk, ids[1] stays unused.
            long[] ids = DB.genGlobalLongIds(tempBilldatas.size());
            for (int i = 0; i < tempBilldatas.size(); i++) {
                final ImportBillData data = tempBilldatas.get(i);
                if (null == data.getPkId()) {
                    data.setPkId(ids[i]);
                }
                DynamicObject newDynamicObject = createNewDynamicObject(data, blankDynamicObject);
                // A null result means the row failed and its errors have already been logged.
                if (newDynamicObject != null) {
                    billObjs.add(newDynamicObject);
                }
            }
        } else if ("update".equals(this.importtype) || "update".equals(groupType)) {
            List<DynamicObject> updateDatas = createUpdateDynamicObject(tempBilldatas);
            billObjs.addAll(updateDatas);
        } else if ("updateandnew".equals(this.importtype)) {
            Map<String, List<ImportBillData>> groupBilldatas = tempBilldatas.stream()
                .collect(Collectors.groupingBy(ImportBillData::getOpType, Collectors.toList()));
            List<ImportBillData> updateBillDatas = groupBilldatas.get("update");
            if (CollectionUtils.isNotEmpty(updateBillDatas)) {
                DynamicObject[] updateDynamicObjects =
                    this.toDynamicObject(updateBillDatas, "update", blankDynamicObject);
                billObjs.addAll(Arrays.asList(updateDynamicObjects));
            }
            List<ImportBillData> billDatas = groupBilldatas.get("new");
            if (CollectionUtils.isNotEmpty(billDatas)) {
                DynamicObject[] newDynamicObjects = this.toDynamicObject(billDatas, "new", blankDynamicObject);
                billObjs.addAll(Arrays.asList(newDynamicObjects));
            }
        }

        // Failed rows are already missing here, so the array can be shorter than the input list.
        return billObjs.toArray(new DynamicObject[billObjs.size()]);
    }

    /**
     * 转换为更新模板的业务数据
     */
    @ExcludeFromJacocoGeneratedReport
    public List<DynamicObject> createUpdateDynamicObject(final List<ImportBillData> tempBilldatas) {
        ImportContext importContext = importStart.getImportContext();
        List<DynamicObject> list = new ArrayList<>(tempBilldatas.size());
        Map<Object, DynamicObject> map = null;
        if (importContext.isSerialModel()) {
            map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
            List<Object> ids = tempBilldatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids, tempBilldatas.get(0).getMainEntityId());
            for (DynamicObject oldBill : dynamicObjects) {
                map.put(oldBill.getPkValue(), oldBill);
            }
        } else {
            map = importContext.getBaseDataContainer().getExistsEntityDyMap();
        }
        for (ImportBillData data : tempBilldatas) {
            // A pk missing from the map gives a null bill, which is logged as a row error.
            DynamicObject oldBill = map.get(data.getPkId());
            // Removing the entry hands each existing bill out only once. A second row with the
            // same pk finds nothing and gets NO_CACHE_ERROR. In concurrent mode this removal also
            // changes the shared container map.
            map.remove(data.getPkId());
            List<String> errors = oldBill == null ? Arrays.asList(NO_CACHE_ERROR) : setValues(oldBill, data);
            // Only bills without errors are returned. Each error becomes its own log entry that
            // carries the row's sheet and start and end index.
            if (CollectionUtils.isEmpty(errors)) {
                list.add(oldBill);
            } else {
                for (String error : errors) {
                    ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                            data.getEndIndex(), error, importStart.getImportContext().getImportLog());
                    this.importStart.writeRowErrorLog(errResult);
                }
            }
        }
        return list;
    }

    /**
     * 构建新增的业务数据
     * 
     * @param data
     *            其中的ID作为新数据的ID。
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject createNewDynamicObject(final ImportBillData data, final DynamicObject blankDynamicObject) {
        OperationResult result = new OperationResult();
        DynamicObject newBill = null;
        try {
            newBill = (DynamicObject) OrmUtils.clone(blankDynamicObject, false, true);
            final List<String> errors = setValues(newBill, data);
            // The id is set after setValues, so the row's assigned pk overrides any id value the
            // JSON may have put on the bill.
            newBill.set("id", data.getPkId());
            if (CollectionUtils.isEmpty(errors)) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                for (String error : errors) {
                    ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                            data.getEndIndex(), error, importStart.getImportContext().getImportLog());
                    this.importStart.writeRowErrorLog(errResult);
                }
            }
        } catch (Throwable e) {
            log.error("DataConvertDynamicObject_createNewDynamicObject exception.", e);
            result.setSuccess(false);
            result.setMessage(ImportRowErrorLog.getExceptionInfoWithSys(e));
        }
        // The error-list path never sets a message, so this block logs only the exception case.
        // This prevents the same errors from being written twice.
        if (!result.isSuccess() && StringUtils.isNotBlank(result.getMessage())) {
            final ImportRowErrorLog errResult =
                new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), result.getMessage(),
                    this.importStart.getImportContext().getImportLog());
            this.importStart.writeRowErrorLog(errResult);
        }

        if (result.isSuccess()) {
            return newBill;
        } else {
            return null;
        }
    }

    /**
     * 设置实体属性值
     */
    protected List<String> setValues(final DynamicObject bill, final ImportBillData importBillData) {
        List<String> errors = new LinkedList<>();
        DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
        JSONObject jsonObject1 = importBillData.getData().getJSONObject(bill.getDataEntityType().getName());
        for (Iterator<Map.Entry<String, Object>> iterator = jsonObject1.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldKey = next.getKey();
            Object prop = properties.get(fieldKey);
            if (!ObjectUtils.isEmpty(prop)) {
                try {
                    // 转换为界面赋值的方式
                    Object propValue = this.getPropValue(prop, fieldKey, next.getValue(), bill, importBillData.getOpType());
                    bill.set(fieldKey, propValue);
                    // 更新时清空未导入的、依赖该类型字段的多类别基础资料字段
                    if (prop instanceof ItemClassTypeProp && "update".equals(importBillData.getOpType())) {
                        Object old = bill.get(fieldKey);
                        if (propValue.equals(String.valueOf(old))) {
                            properties.stream().filter(
                                prop2 -> prop2 instanceof ItemClassProp && !jsonObject1.containsKey(prop2.getName())
                                    && ((ItemClassProp)prop2).getTypePropName().equals(fieldKey))
                                .forEach(prop2 -> bill.set(prop2.getName(), null));
                        }
                    }
                } catch (Throwable e) {
                    log.info("DataConvertDynamicObject_setValues_fieldKey={}", fieldKey);
                    log.error("DataConvertDynamicObject_setValues exception.", e);
                    errors.add(ImportRowErrorLog.getExceptionInfoWithSys(e));
                }
            }
        }
        return errors;
    }

    /**
     * 反序列化参数值
     */
    private Object getPropValue(Object prop, String key, Object val, DynamicObject bill, String opType)
        throws Exception {

        Object result = null;
        ImportContext importContext = importStart.getImportContext();
        if (importContext.isSerialModel()) {
            result = getPropValueUsedBySerialModel(prop, key, val, bill, opType);
        } else {
            result = getPropValueUsedByConcurrentModel(prop, key, val, bill, opType);
        }
        return result;
    }

    /**
     * 串行模式下转换参数值
     */
    @ExcludeFromJacocoGeneratedReport
    private Object getPropValueUsedBySerialModel(Object prop, String key, Object val, DynamicObject bill, String opType)
        throws Exception {
        Object commonPropValue = getCommonPropValue(prop, key, val, bill, opType);
        if (commonPropValue != null) {
            return commonPropValue;
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            Timestamp time = new Timestamp((long)val);
            return time;
        } else if (prop instanceof TimeProp) {
            return LocalTime.parse((String)val);
        } else {
            return val;
        }
    }

    /**
     * 并发模式下转换参数值
     */
    private Object getPropValueUsedByConcurrentModel(Object prop, String key, Object val, DynamicObject bill, String opType)
        throws Exception {

        Object commonPropValue = getCommonPropValue(prop, key, val, bill, opType);
        if (commonPropValue != null) {
            return commonPropValue;
        }
        if (prop instanceof java.math.BigDecimal) {
            BigDecimal bigDecimal = new BigDecimal((String)val);
            return bigDecimal;
        } else if (prop instanceof TimeProp) {
            LocalTime localTime = (LocalTime)val;
            return (localTime.getHour() * 60 * 60) + (localTime.getMinute() * 60) + localTime.getSecond();
        }
        return val;
    }

    /**
     * 获取公共参数值
     * @param prop
     * @param key
     * @param val
     * @param bill
     * @param opType
     * @return
     * @throws Exception
     */
    @ExcludeFromJacocoGeneratedReport
    private Object getCommonPropValue(Object prop, String key, Object val, DynamicObject bill, String opType) throws Exception {
        if (prop instanceof PKFieldProp) {
            if (val == null) {
                return null;
            }
            // For a Long key, a Long is kept and text such as "42" is parsed to 42L. Otherwise the
            // value must already be a String, or the cast throws and setValues records a row
            // error.
            return (prop instanceof LongProp) ? (val instanceof Long ? val : Long.valueOf((String)val)) : (String)val;
        } else if (prop instanceof AdminDivisionProp) {
            String temp = (String)val;
            // Only a value with exactly two "##" parts gives a result, the second part; "a##b"
            // gives "b". Any other shape falls through to the final null.
            String split[] = StringUtils.split(temp, "##");
            if (split.length == 2) {
                return split[1];
            }
        } else if (prop instanceof BasedataProp) {
            if (val == null) {
                return null;
            }
            // Expects a JSON object with "id" and "$basedataentity". An Integer id is widened so
            // the lookup key is a Long; 5 becomes 5L. The first matching cached object is
            // returned. A miss throws, and setValues turns that into a row error.
            JSONObject map = (JSONObject)val;
            Object id = map.get("id");
            if (ObjectUtils.isEmpty(id)) {
                return null;
            }
            if (id instanceof Integer) {
                id = ((Integer)id).longValue();
            }
            List<DynamicObject> basedataentity = this.importStart.getImportContext().getBaseDataContainer()
                .getBasedataIdTable(map.getString("$basedataentity"), id);
            if (CollectionUtils.isEmpty(basedataentity)) {
                log.info("basedata_not_find,map=" + map.toJSONString());
                throw new KDBizException("basedata not find.");
            }
            return basedataentity.get(0);
        } else if (prop instanceof MulBasedataProp) {
            if (val == null) {
                return null;
            }
            // Array items that lack "$basedataentity" or an id are skipped without error. A single
            // failed lookup throws, so the whole field fails. Each kept item stores both the base
            // data object and its pk, under fbasedataid and fbasedataid_id. An empty array gives
            // an empty collection.
            MulBasedataDynamicObjectCollection col = new MulBasedataDynamicObjectCollection();
            DynamicObjectType type = ((MulBasedataProp)prop).getDynamicCollectionItemPropertyType();
            JSONArray items = (JSONArray)val;
            ListIterator<Object> objectListIterator = items.listIterator();
            while (objectListIterator.hasNext()) {
                JSONObject next = (JSONObject)objectListIterator.next();
                String key0 = next.getString("$basedataentity");
                if (StringUtils.isEmpty(key0)) {
                    continue;
                }
                DynamicObject entryitem = new DynamicObject(type);
                Object id = next.get("id");
                // id为空时跳过
                if (ObjectUtils.isEmpty(id)) {
                    continue;
                }
                if (id instanceof Integer) {
                    id = ((Integer)id).longValue();
                }
                List<DynamicObject> basedataentity = this.importStart.getImportContext().getBaseDataContainer()
                    .getBasedataIdTable(next.getString("$basedataentity"), id);
                if (CollectionUtils.isEmpty(basedataentity)) {
                    log.info("basedata_not_find,next=" + next.toJSONString());
                    throw new KDBizException("basedata not find.");
                }
                entryitem.set("fbasedataid", basedataentity.get(0));
                entryitem.set("fbasedataid_id", basedataentity.get(0).getPkValue());
                col.add(entryitem);
            }
            return col;
        } else if (prop instanceof ComboProp) {
            if (prop instanceof MulComboProp) {
                String temp = (String)val;
                // Each comma-separated item is mapped through the combo items stored for the
                // top-level entity and this field key, then joined again. For example, "A,B"
                // becomes the mapped value of A, then a comma, then the mapped value of B.
                String split[] = temp.split(",");
                List<String> list = new ArrayList<>(split.length);
                for (String item : split) {
                    Map<String, String> itemsMap =
                        (Map)this.dispatcher.getComboItems().get(findTopParentId(bill), key);
                    list.add(itemsMap.get(item));
                }
                return String.join(",", list);
            } else {
                Map<String, String> itemsMap = (Map)this.dispatcher.getComboItems().get(findTopParentId(bill), key);
                // If the value has no mapping, this returns null, and the mode-specific caller
                // then passes the raw value through unchanged.
                String combo = itemsMap.get(val);
                return combo;
            }
        } else if (prop instanceof MuliLangTextProp) {
            JSONObject map = (JSONObject)val;
            // Languages are written into the locale string the bill already holds. On update,
            // languages missing from the row keep their old text.
            ILocaleString localeString = bill.getLocaleString(key);
            for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Object> next = iterator.next();
                localeString.setItem(next.getKey(), String.valueOf(next.getValue()));
            }
            // 如果是新增，且zh_TW没有值，则由简体生成繁体
            if ("new".equalsIgnoreCase(opType) && StringUtils.isBlank(localeString.getLocaleValue_zh_TW())
                && StringUtils.isNotBlank(localeString.getLocaleValue_zh_CN())) {
                String tw = STConverter.sc2tc((String)map.get("zh_CN"));
                localeString.setLocaleValue_zh_TW(tw);
            }
            // GLang is refreshed from the current locale value after all languages, including any
            // generated zh_TW, have been set.
            localeString.setItem("GLang", localeString.getLocaleValue());
            return localeString;
        } else if (prop instanceof EntryProp) {
            DynamicObjectCollection collection = null;
            Map<Long, DynamicObject> oldEntryMap = Maps.newHashMapWithExpectedSize(16);
            // 更新时在原分录集合上修改，新增时使用新集合
            if ("update".equalsIgnoreCase(opType)) {
                // Existing rows are indexed by id so that JSON rows carrying "<key>_id" can be
                // matched to them. Rows not mentioned in the JSON stay in the collection
                // untouched.
                collection = bill.getDynamicObjectCollection(key);
                // bill 当前分录行存放起来
                for (DynamicObject item : collection) {
                    oldEntryMap.put((item.getLong("id")), item);
                }
            } else {
                collection = new DynamicObjectCollection();
            }
            JSONArray entryEntity = (JSONArray)val;
            DynamicObjectType type = ((EntryProp)prop).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection properties =
                ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperties();
            int seq = 1;
            ListIterator<Object> objectListIterator = entryEntity.listIterator();
            while (objectListIterator.hasNext()) {
                JSONObject next = (JSONObject)objectListIterator.next();
                DynamicObject entryitem = null;
                if ("update".equalsIgnoreCase(opType)) {
                    // An id with no existing row gives a new row for tree entries, but for plain
                    // entries the JSON row is skipped. A blank id always gives a new row.
                    String entryid = (String)next.get(key + "_id");
                    if (StringUtils.isNotBlank(entryid)) {
                        entryitem = oldEntryMap.get(Long.parseLong(entryid));
                        if (entryitem == null) {
                            if (prop instanceof TreeEntryProp) {
                                entryitem = createNewEntryRow(type);
                            } else {
                                continue;
                            }
                        }
                    } else {
                        entryitem = createNewEntryRow(type);
                    }
                } else {
                    entryitem = createNewEntryRow(type);
                }
                // A new row has id 0, so only new rows are added and parented. Matched rows
                // already belong to the collection.
                if (entryitem.getLong("id") == 0) {
                    collection.add(entryitem);
                    entryitem.setParent(bill);
                }
                for (Iterator<Map.Entry<String, Object>> iterator1 = next.entrySet().iterator(); iterator1.hasNext();) {
                    Map.Entry<String, Object> next1 = iterator1.next();

                    String key1 = next1.getKey();
                    IDataEntityProperty property = null;
                    // 树形结构id和pid都换成了parent，后面加了_id或_pid
                    if (prop instanceof TreeEntryProp && (key1.endsWith("_id") || key1.endsWith("_pid"))) {
                        // This lookup only decides whether key1 is shortened. The field itself is
                        // resolved by key1 below. For example, "entry_pid" with no "entry.pid"
                        // property becomes "pid".
                        property = (IDataEntityProperty)properties.get(key1.replace("_id", ".id").replace("_pid", ".pid"));
                        if (property == null) {
                            key1 = key1.substring(key1.lastIndexOf("_") + 1);
                        }
                    }

                    property = (IDataEntityProperty)properties.get(key1);
                    if (ObjectUtils.isEmpty(property)) {
                        continue;
                    }
                    // Field values in a row go through the same conversion, with the row as the
                    // owner, so nested entries and combo lookups use the row's own type.
                    Object propValue = this.getPropValue(property, key1, next1.getValue(), entryitem, opType);
                    entryitem.set(key1, propValue);

                }
                // seq is renumbered from 1 in JSON order. Skipped JSON rows do not use up a
                // number.
                entryitem.set("seq", seq);
                seq++;
            }
            return collection;
        }
        return null;
    }

    /**
     * 创建新纪录
     */
    @ExcludeFromJacocoGeneratedReport
    private DynamicObject createNewEntryRow(DynamicObjectType type) {
        DynamicObject entryitem = new DynamicObject(type);
        type.getProperties().forEach(pro -> {
            if (pro instanceof TimeProp) {
                entryitem.set(pro.getName(), -1);
            }
        });
        return entryitem;
    }

    @ExcludeFromJacocoGeneratedReport
    private String findTopParentId(DynamicObject dy) {
        IDataEntityType parent = dy.getDataEntityType().getParent();
        if (parent == null) {
            return dy.getDataEntityType().getName();
        }
        IDataEntityType parent1 = parent.getParent();
        if (parent1 == null) {
            return parent.getName();
        }
        IDataEntityType parent2 = parent1.getParent();
        if (parent2 == null) {
            return parent1.getName();
        }
        return "";
    }
}
