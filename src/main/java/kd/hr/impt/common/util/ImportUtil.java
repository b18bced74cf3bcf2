/*
 * Helpers for the import run: counting bills or Excel rows in parsed bill data, mapping an
 * operation's outcome back to Excel positions as row error logs, reading field values from bill
 * JSON, and grouping template field settings by entity. getEntryRowIndex builds a location map for
 * one bill. The map has an "entity" string of the form "start,end,excelIndex", plus, for each
 * entry property, a map from entry row position to Excel index. writeOperationResultLog receives
 * these maps keyed by primary key and uses them to place every error, and to log bills that the
 * operation neither saved nor explained.
 */
package kd.hr.impt.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

public class ImportUtil {

    /**
     * Message used for bills that neither succeeded nor received any error info, when the
     * operation result itself has no message.
     */
    private static final String defoutError = "unkonw error message from the operation result.";
    private static Log log = LogFactory.getLog(ImportUtil.class);

    /**
     * Sums the per-bill count below over all bills.
     */
    public static int statisticsBillCount(List<ImportBillData> billDatas, boolean enableRowStatistics) {
        int count = 0;
        for (ImportBillData billData : billDatas) {
            count += statisticsBillCount(billData, enableRowStatistics);
        }
        return count;
    }

    public static int statisticsBillCount(ImportBillData billData, boolean enableRowStatistics) {
        // 开启按行统计功能，直接计算Excel行数
        if (enableRowStatistics) {
            // Counts the bill's whole Excel row range inclusively, for example start 5 and end 9
            // give 5.
            return billData.getEndIndex() - billData.getStartIndex() + 1;
        }

        int count = 0;
        // Each JSONObject value counts as one and each JSONArray value adds its size, so {a:
        // {...}, b: [x, y, z]} counts 4; any other value type fails the cast.
        Collection<Object> values = billData.getData().values();
        for (Object val : values) {
            if (val instanceof JSONObject) {
                count++;
                continue;
            }
            JSONArray valarr = (JSONArray) val;
            count += valarr.size();
        }
        return count;
    }

    /**
     * Turns an operation result into row error logs; idMapRowIndex maps each bill's primary key to
     * its location map from getEntryRowIndex, and dynamicObjects must be non-empty.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void writeOperationResultLog(OperationResult result, Map<Object, Map<String, Object>> idMapRowIndex, DynamicObject[] dynamicObjects, ImportStart importStart, String sheetName) {

        log.info("result.getSuccessPkIds().count=" + result.getSuccessPkIds().size());

        ImportContext importContext = importStart.getImportContext();
        // The bill entity name taken from the first object is what separates header-level errors
        // from entry-level errors below.
        String entityId = dynamicObjects[0].getDynamicObjectType().getName();
        //保存操作成功的记录ids
        Map<Object, Object> successIdMap = Maps.newHashMapWithExpectedSize(16);
        // Used only as a set of successful primary keys.
        result.getSuccessPkIds().forEach(pkid -> successIdMap.put(pkid, null));

        //保存错误的信息的pkids
        Map<Object, Object> hasErrorInfoPkidMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length - result.getSuccessPkIds().size());
        List<Object> unrespectPkids = new LinkedList<>();
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        log.info("result.getAllErrorOrValidateInfo().count=" + allErrorOrValidateInfo.size());
        allErrorOrValidateInfo.forEach(error -> {

            ValidationErrorInfo info = (ValidationErrorInfo) error;
            // A null result means the error's primary key has no known Excel location.
            Map<String, Object> entryMap = idMapRowIndex.get(info.getPkValue());


            if (entryMap != null) {
                String entityRowIndexText = (String) entryMap.get("entity");
                hasErrorInfoPkidMap.put(info.getPkValue(), null);
                // Splits the "start,end,excelIndex" text, for example "3,7,3" becomes
                // ["3","7","3"].
                String[] rowSplit = StringUtils.split(entityRowIndexText, ",");
                ImportRowErrorLog rowErrorLog = null;
                // An error on an entry entity is placed on the entry row's own Excel index: with
                // an entry map {0:4, 1:5} and error row index 1, the log points to row 5.
                if (!entityId.equalsIgnoreCase(info.getEntityKey())) {

                    Map<Integer, Object> entryRowIndexMap = (Map<Integer, Object>) entryMap.get(info.getEntityKey());
                    Integer rowIndex = null;
                    if (entryRowIndexMap != null) {
                        rowIndex = (Integer) entryRowIndexMap.get(info.getRowIndex());
                    }
                    if (rowIndex != null) {
                        rowErrorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(rowSplit[0]), Integer.parseInt(rowSplit[1]), rowIndex, info.getMessage(), importContext.getImportLog());

                    } else {
                        // When the entry map or the row is missing, the error falls back to the
                        // bill's own Excel index.
                        rowErrorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(rowSplit[0]), Integer.parseInt(rowSplit[1]), Integer.parseInt(rowSplit[2]), info.getMessage(), importContext.getImportLog());
                    }


                } else {
                    //如果是当前单据的错误，则使用下面的代码，
                    rowErrorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(rowSplit[0]), Integer.parseInt(rowSplit[1]), Integer.parseInt(rowSplit[2]), info.getMessage(), importContext.getImportLog());
                }

                importStart.writeRowErrorLog(rowErrorLog);
            } else {
                // Errors without a location are only collected for the log line below and produce
                // no row error log.
                unrespectPkids.add(info.getPkValue());
            }
        });

        log.info("afterCallOperation_unrespectPkids:" + JSONObject.toJSONString(unrespectPkids));
        log.info("afterCallOperation_hasErrorInfoPkidMap.count=" + hasErrorInfoPkidMap.size());
        if (hasErrorInfoPkidMap.size() == 0) {
            log.info("afterCallOperation_can't_find_any_error_message OperationResult is:" + result.toString());
        }


        //操作没有提示错误信息的ids
        List<Object> noAdaptErrorIds = new LinkedList<>();
        // Every bill that is neither among the successes nor among the located errors gets a log
        // with the result's message, or the default text when that is empty.
        Iterator<Map.Entry<Object, Map<String, Object>>> iterator = idMapRowIndex.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<Object, Map<String, Object>> next = iterator.next();
            if (!successIdMap.containsKey(next.getKey()) && !hasErrorInfoPkidMap.containsKey(next.getKey())) {
                noAdaptErrorIds.add(next.getKey());
                String entityRowIndex = (String) next.getValue().get("entity");
                String[] split = StringUtils.split(entityRowIndex, ",");
                //将其他错误全部记录上
                ImportRowErrorLog errorLog = new ImportRowErrorLog(
                        sheetName,
                        Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]),
                        Integer.parseInt(split[2]),
                        StringUtils.isEmpty(result.getMessage()) ? defoutError : result.getMessage(),
                        importContext.getImportLog());
                importStart.writeRowErrorLog(errorLog);

            }

        }

        if (CollectionUtils.isNotEmpty(noAdaptErrorIds)) {
            log.info("afterCallOperation_noAdaptErrorIds:" + JSONObject.toJSONString(noAdaptErrorIds));
        }
    }

    /**
     * Location map for one bill's JSON; properties tells which keys are entry properties.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Object> getEntryRowIndex(Integer startIndex, Integer endIndex, JSONObject obj, DataEntityPropertyCollection properties) {


        //定位信息
        Map<String, Object> childMap = Maps.newHashMapWithExpectedSize(3);

        Object excelIndex = obj.get("$excelIndex");
        // A missing or empty $excelIndex falls back to startIndex, so start 10 and end 12 give
        // "10,12,10".
        if (ObjectUtils.isEmpty(excelIndex)) {
            excelIndex = startIndex;
        }
        childMap.put("entity", String.valueOf(startIndex) + ',' + endIndex + ',' + excelIndex);

        Iterator<Map.Entry<String, Object>> iterator = obj.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            Object prop = properties.get(next.getKey());
            // Only keys whose property is an EntryProp are indexed, and their value is cast to a
            // JSONArray of JSONObject rows.
            if (prop instanceof EntryProp) {
                JSONArray entryEntity = (JSONArray) next.getValue();
                Map<Integer, Object> entryMap = Maps.newHashMapWithExpectedSize(entryEntity.size());

                ListIterator<Object> objectListIterator = entryEntity.listIterator();
                int index = 0;
                while (objectListIterator.hasNext()) {
                    JSONObject entryRow = (JSONObject) objectListIterator.next();
                    // Keys are 0-based array positions, which writeOperationResultLog looks up by
                    // the error's row index; a row without $excelIndex maps to null and then uses
                    // the bill-level fallback there.
                    entryMap.put(index++, entryRow.get("$excelIndex"));
                }
                childMap.put(next.getKey(), entryMap);
            }


        }
        return childMap;

    }

    /**
     * "name" returns object.get("name"). "org.number" returns the org object's id when it has one,
     * otherwise its number. Parts after the second are ignored.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getBillDataValue(String fieldKey, JSONObject object) {
        String[] split = StringUtils.split(fieldKey, ".");
        if (split.length == 1) {
            return object.get(split[0]);
        }

        JSONObject object1 = object.getJSONObject(split[0]);
        Object id = object1.get("id");
        if (id != null) {
            return id;
        }

        return object1.get(split[1]);

    }

    @ExcludeFromJacocoGeneratedReport
    public static void writeExceptionRowLog(List<ImportBillData> tempBilldatas, ImportStart importStart, Throwable e) {

        // A null or empty list writes nothing.
        if (CollectionUtils.isEmpty(tempBilldatas)) {
            return;
        }

        // The exception text is built once, and every bill gets a log over its whole start to end
        // row range.
        String exceptionInfoWithSys = ImportRowErrorLog.getExceptionInfoWithSys(e);
        tempBilldatas.forEach(data -> {
            ImportRowErrorLog errorLog = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), exceptionInfoWithSys, importStart.getImportContext().getImportLog());
            importStart.writeRowErrorLog(errorLog);
        });
    }

    /**
     * 获取单据的字段配置数据，按实体组织多级结构
     *
     * @param tpl 导入模板
     * @return key 为实体标识，value 为该实体下 <字段标识, 字段导入配置> 的映射
     */

    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {

        // Template rows share one flat entry, and childentity tells which entity each row belongs
        // to.
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");


        Map<String, Map<String, DynamicObject>> entityFieldInfoMap = Maps.newHashMapWithExpectedSize(templateEntry.size());
        // Groups rows by entity; the map key is the childentity value, but the result is keyed by
        // the root row's fieldnumber instead.
        Map<String, List<DynamicObject>> rowsByChildEntity = templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        String entityNumber = "";
        for (Map.Entry<String, List<DynamicObject>> next : rowsByChildEntity.entrySet()) {
            Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");
                long pid = row.getLong("pid");
                // A non-root row is kept when it is imported, or when it is not imported but has a
                // non-blank defvalprop, for example a default-valued field that is not in the
                // sheet.
                if (pid != 0 && (row.getBoolean("isimport") ||
                        (!row.getBoolean("isimport") && StringUtils.isNotBlank(row.getString("defvalprop"))))) {
                    fieldSet.put(attr, row);
                } else if (pid == 0) {
                    // A row with pid 0 is the entity's root. Its fieldnumber becomes the result
                    // key for this group's field map, which is stored by reference, so fields
                    // after it still land in the map. A group without a root row is left out of
                    // the result.
                    entityNumber = attr;
                    entityFieldInfoMap.put(entityNumber, fieldSet);
                }
            }
        }
        return entityFieldInfoMap;
    }


    /**
     * Returns the text before the first dot, for example "org.number" gives "org", or the whole
     * key when it has no dot.
     */
    public static String getLevelOneKey(String key) {
        String[] split = StringUtils.split(key, ".");

        return split[0];
    }


    /**
     * Returns the boid of the first object whose primary key equals pkid, or null when none
     * matches; pkid must be non-null.
     */
    private static String getBoid(DynamicObject[] dynamicObjects, Object pkid) {
        for (DynamicObject dy : dynamicObjects) {
            if (pkid.equals(dy.getPkValue())) {
                return dy.getString("boid");
            }
        }

        return null;
    }


}
