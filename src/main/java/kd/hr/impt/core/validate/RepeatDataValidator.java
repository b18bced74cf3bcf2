/*
 * Finds repeated rows in an import by joining the values of each entity's configured unique-key
 * fields into one string, hashing it to 64 bits and remembering the Excel row where each hash
 * first appeared. validate goes through each bill's data map. For every entity key it gets field
 * paths from formatUniqueKeyFields, cached in uniqueKeyFieldsFormatMap, and then checks each row
 * against tempMap. Both maps live as long as the instance, so rows are compared across every
 * validate call on it. A bill holding any repeated row gets a row log entry and is removed from
 * the passed list.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.init.ImportStart;

public final class RepeatDataValidator extends InnerValidateHandler {

    /**
     * Per entity key, maps the 64-bit hash of a row's joined unique value to the $excelIndex of
     * the first row that produced it.
     */
    private Map<String, Map<Long, Object>> tempMap;

    /**
     * Resolved field paths per entity key, filled lazily by formatUniqueKeyFields.
     */
    private Map<String, List<String>> uniqueKeyFieldsFormatMap;

    private ImportContext importContext;

    public RepeatDataValidator(ImportStart importStart) {
        this.importContext = importStart.getImportContext();
        // Both maps are sized by the number of entries in the sheet row count map.
        this.tempMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
        this.uniqueKeyFieldsFormatMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // Set when any row of any entity in this bill repeats; removal waits until every entry
            // is scanned, so each repeated row of the bill is logged first.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Iterator<Map.Entry<String, Object>> entryIterator = next.getData().entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Object> entry = entryIterator.next();
                String key = entry.getKey();
                Object val = entry.getValue();
                // 先效验是否有唯一键校验标准，如果没有跳过
                List<String> uniqueKeyFieldsFormat = uniqueKeyFieldsFormatMap.get(key);
                if (CollectionUtils.isEmpty(uniqueKeyFieldsFormat)) {
                    uniqueKeyFieldsFormat = formatUniqueKeyFields(key);
                    uniqueKeyFieldsFormatMap.put(key, uniqueKeyFieldsFormat);
                }
                // An entity with no unique-key fields configured is not checked.
                if (CollectionUtils.isEmpty(uniqueKeyFieldsFormat)) {
                    continue;
                }
                // An array value is used as is and a single object is wrapped; any other value
                // leaves the array empty, so no rows are checked.
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    StringBuilder uniqueValBuilder = new StringBuilder();
                    for (String field : uniqueKeyFieldsFormat) {
                        Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, field);
                        // One empty field discards the whole key, so rows with partial keys never
                        // count as repeats.
                        if (ObjectUtils.isEmpty(objectValue)) {
                            // 只要有一个维度为空，则直接跳出循环，这个唯一键就没有可比对的字符串内容
                            uniqueValBuilder = new StringBuilder();
                            break;
                        }
                        // The length prefix keeps field boundaries apart: "ab","c" gives "2:ab1:c"
                        // while "a","bc" gives "1:a2:bc".
                        uniqueValBuilder.append(String.valueOf(objectValue).length()).append(':').append(objectValue);
                    }
                    // 唯一键是空的,不需要校验
                    if (StringUtils.isNotBlank(uniqueValBuilder.toString())) {
                        long hashCode = MethodUtil.get64BitHash(uniqueValBuilder.toString());
                        // A new inner map is only stored in tempMap by the put on the first-seen
                        // branch.
                        Map<Long, Object> hashMap = tempMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(16));
                        Object exsit = hashMap.get(hashCode);
                        if (exsit == null) {
                            hashMap.put(hashCode, index);
                            tempMap.put(key, hashMap);
                        } else {
                            String tip = String.format(Locale.ROOT, ResManager
                                    .loadKDString("与源文件第%1$s行数据重复，请检查。", "RepeatDataValidator_0", "hrmp-hies-import"), exsit);
                            // The message cites the stored earlier row, and the log entry points
                            // at the current row index.
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                    }
                }

            }
            // Removing through the iterator is what keeps the list walk valid.
            if (canRemove.get()) {
                //把重复数据从当前sheet页数据中移除
                iterator.remove();
            }
        }
    }

    /**
     * 对sheet中唯一键值内容处理
     */
    @ExcludeFromJacocoGeneratedReport
    private List<String> formatUniqueKeyFields(String entityId) {
        // 获取唯一键，如果没有配置唯一校验(空数据对象)直接'非空'跳过
        String values = importContext.getEntityIdToUniqueValMap().get(entityId);
        // The configured value is a comma-separated list of field keys.
        String[] split = StringUtils.split(values, ",");
        // 校验标准字段， 基础资料是number.number、number.name形式
        List<String> uniqueKeyFields = Arrays.asList(split);
        List<String> uniqueKeyFieldsFormat = new ArrayList<>(uniqueKeyFields.size());
        uniqueKeyFields.forEach(key -> {
            DynamicProperty property = importContext.getEntityType().getProperty(key);
            // Base data fields are compared on the attribute the template imports them by. For
            // example, a field "org" with imptattr "number" becomes "org." plus the main number
            // property, and "number_name" adds both the number and name paths.
            if (property instanceof BasedataProp) {
                Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                DynamicObject fieldDy = importContext.getTplFieldConfig().get(entityId).get(key);
                String baseDataFormatValue = fieldDy.getString("imptattr");
                if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
                    uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get("number"));
                    uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get("name"));
                } else if ("id".equalsIgnoreCase(baseDataFormatValue)) {
                    uniqueKeyFieldsFormat.add(key + ".id");
                } else {
                    // name or number
                    uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get(baseDataFormatValue));
                }
            } else {
                // Other fields are read by their own key.
                uniqueKeyFieldsFormat.add(key);
            }
        });
        return uniqueKeyFieldsFormat;
    }

}
