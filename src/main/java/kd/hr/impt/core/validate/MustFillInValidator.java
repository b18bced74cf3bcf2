/*
 * Checks each imported bill's JSON for required fields left empty and for date or time range pairs
 * that are filled on only one side or given in the wrong order, and writes a row error into the
 * ImportLog for each problem it finds. validate goes through every entity of every bill, works out
 * which template fields of that entity are not imported, and passes each row object to checkData.
 * checkData removes those non-imported keys from the row, checks the required properties (entry
 * properties against each entry row), and then checks the range pairs in the row and in every
 * entry array carrying Excel row numbers. The error codes are 0 for a missing value, 12 to 14 for
 * date ranges and 15 to 17 for time ranges, and each error is placed at a cell found through the
 * inherited getCellIndex and getCellName.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 必填字段校验，先获取入库实体所有必录字段，再进行于excel实际数据比对，获取到缺失的必录字段，并写入错误到错误提示文件中
 */
public final class MustFillInValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(MustFillInValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch produces no errors.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // Nothing is checked when the validator is disabled or when the import deletes by
        // template.
        if (!isEnable() || getDataValidateParams().isDeleteTemplate()) {
            return;
        }
        Map<String, List<IDataEntityProperty>> entityToFields = getDataValidateParams().getEntity2MustFillInFields();
        // Template tree entries record, for each field, its child entity, its field number and
        // whether it is a field that is imported.
        DynamicObjectCollection templateEntry = getDataValidateParams().getImportStart().getImportContext().getTpl().getDynamicObjectCollection("tpltreeentryentity");
        for (ImportBillData billData : billDataList) {
            for (Map.Entry<String, Object> entry : billData.getData().entrySet()) {
                String entityNum = entry.getKey();
                Object dataJson = entry.getValue();
                // Recomputed for each entity of each bill: the field numbers the template lists
                // for this entity but marks as not imported.
                List<String> nonImportField = templateEntry.stream().filter(dy -> !dy.getBoolean("isimport") &&
                                dy.getBoolean("isfield") && dy.getString("childentity").equals(entityNum))
                        .map(dy2 -> dy2.getString("fieldnumber")).collect(Collectors.toList());
                // An entity's data is either an array of row objects, each checked on its own, or
                // a single row object.
                if (dataJson instanceof JSONArray) {
                    for (Object data : (JSONArray) dataJson) {
                        // If the entity has no list of required fields, checkData only strips the
                        // non-imported keys.
                        checkData(entityNum, billData, importLog, entityToFields.get(entityNum), (JSONObject) data, nonImportField);
                    }
                } else {
                    checkData(entityNum, billData, importLog, entityToFields.get(entityNum), (JSONObject) dataJson, nonImportField);
                }
            }
        }
    }

    /**
     * Changes dataJson in place: non-imported keys are removed from the bill's own data.
     */
    private void checkData(String entityNum, ImportBillData billData, ImportLog importLog, List<IDataEntityProperty> entityOfMustFillFields, JSONObject dataJson, List<String> nonImportField) {
        // 过滤掉非导入字段
        List<String> collect = dataJson.keySet().stream().filter(nonImportField::contains).collect(Collectors.toList());
        // The keys are collected first and removed afterwards, because removing them while
        // streaming over keySet would modify the set during iteration.
        collect.forEach(dataJson::remove);
        // Without required fields the method returns here, so the range checks below are skipped
        // for that entity as well.
        if (entityOfMustFillFields == null) {
            return;
        }
        // 移除空值项
        entityOfMustFillFields.remove(null);
        entityOfMustFillFields.forEach(fieldProp -> {
            // remove(null) drops only the first null element, so any further nulls are skipped
            // here.
            if (fieldProp == null) {
                return;
            }
            String fieldKey = fieldProp.getName();
            // A property whose parent is an entry type is checked in every row of the entry array
            // named after the parent; if that array is absent, nothing is checked.
            if (fieldProp.getParent() instanceof EntryType) {
                JSONArray entryJsonArray = dataJson.getJSONArray(fieldProp.getParent().getName());
                if (entryJsonArray != null) {
                    entryJsonArray.forEach(entryJsonOb -> checkMustFillField(entityNum, billData, importLog, fieldProp, (JSONObject) entryJsonOb, fieldKey));
                }
            } else {
                checkMustFillField(entityNum, billData, importLog, fieldProp, dataJson, fieldKey);
            }
        });
        // Passes 12 for date ranges and 15 for time ranges; checkRangeFields derives the other
        // codes as errType + 1 and errType + 2.
        checkRangeFields(entityNum, billData, importLog, 12, getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), dataJson);
        checkRangeFields(entityNum, billData, importLog, 15, getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), dataJson);
        // 对所有分录中含行号字段执行校验，因为目前无法从分录的Json中判断出主子表，且更新操作也有可能是值更新分录
        dataJson.values().stream()
                .filter(value -> value instanceof JSONArray && ObjectUtils.isNotEmpty(value) && ((JSONArray) value).getJSONObject(0).containsKey("$excelIndex"))
                .forEach(value2 -> {
                    ((JSONArray) value2).forEach(jsonOb -> {
                        // Each row of a numbered entry array gets the same date and time range
                        // checks as the top-level object.
                        checkRangeFields(entityNum, billData, importLog, 12, getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), (JSONObject) jsonOb);
                        checkRangeFields(entityNum, billData, importLog, 15, getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), (JSONObject) jsonOb);
                    });
                });
    }

    /**
     * 对存在区间的字段进行区间填写校验
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkRangeFields(String entityNum, ImportBillData billData, ImportLog importLog, int errType, Map<String, String> rangeFields, JSONObject dataJson) {
        // No range configuration for the main entity means no range check.
        if (rangeFields == null) {
            return;
        }
        // Each pair maps a start field to its end field. With only the start filled, code 12 or 15
        // is written at the end field's cell; with only the end filled, code 13 or 16 at the start
        // field's cell; otherwise the values are compared.
        rangeFields.forEach((key, value) -> {
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                String cellIndex = getCellIndex(value, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), dataJson.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNum));
            } else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                String cellIndex = getCellIndex(key, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), dataJson.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNum));
            } else {
                // Reached when both fields or neither are filled; compareDateOrTime acts only when
                // both are present.
                compareDateOrTime(entityNum, billData, importLog, errType, dataJson, key, value);
            }
        });
    }

    /**
     * 对区间类型的控件值而言，需要比较开始时间和结束时间的大小。
     */
    @ExcludeFromJacocoGeneratedReport
    private void compareDateOrTime(String entityNum, ImportBillData billData, ImportLog importLog, int errType, JSONObject dataJson, String key, String value) {
        // A value that cannot be read as a timestamp or parsed as a time is caught and only
        // logged, so it causes no row error.
        try {
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // Dates give code 14 when the start timestamp is strictly after the end; equal
                // values pass.
                if (errType == 12 && (dataJson.getTimestamp(key)).after(dataJson.getTimestamp(value))) {
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), dataJson.getIntValue("$excelIndex"),
                            getCellIndex(key, entityNum), getCellIndex(value, entityNum));
                } else if (errType == 15 && LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))) {
                    // Times are parsed with LocalTime.parse, e.g. a start of "18:00" and an end of
                    // "09:00" give code 17.
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), dataJson.getIntValue("$excelIndex"),
                            getCellIndex(key, entityNum), getCellIndex(value, entityNum));
                }
            }
        } catch (Exception e) {
            LOGGER.info("MustFillInValidator.compareDateOrTime(),error:{}", e.getMessage());
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void checkMustFillField(String entityNum, ImportBillData billData, ImportLog importLog, IDataEntityProperty fieldProp, JSONObject dataJsonValue, String fieldKey) {
        // getIntValue yields 0 when "$excelIndex" is absent.
        int rowIndex = dataJsonValue.getIntValue("$excelIndex");
        // An absent or null value gives code 0; for multilingual text the cell is looked up under
        // the current-language column, e.g. fieldKey + "." + language.
        if (!dataJsonValue.containsKey(fieldKey) || Objects.isNull(dataJsonValue.get(fieldKey))) {
            if (fieldProp instanceof MuliLangTextProp) {
                fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
            }
            String cellIndex = getCellIndex(fieldKey, entityNum);
            DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNum));
            // Returning here keeps the base data and multilingual checks below from reading a
            // value that is not there.
            return;
        }
        if (fieldProp instanceof BasedataProp || fieldProp instanceof MulBasedataProp) {
            // The base data import attribute comes from the template configuration and is then
            // renamed through the main-property map, as in getCellIndex.
            String imptattr = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig().get(entityNum).get(fieldKey).getString("imptattr");
            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
            Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNum).get(fieldKey);
            imptattr = (String) bdFieldMainPropName.getOrDefault(imptattr, imptattr);
            boolean flag;
            if ("number_name".equals(imptattr)) {
                flag = dataJsonValue.get(fieldKey) == null;
            } else {
                Object dataJsonValueTemp = dataJsonValue.get(fieldKey);
                // Multi-valued base data arrives as an array, and only the first element's import
                // attribute is checked.
                if (dataJsonValueTemp instanceof JSONArray) {
                    flag = StringUtils.isBlank(((JSONArray) dataJsonValueTemp).getJSONObject(0).getString(imptattr));
                } else {
                    flag = StringUtils.isBlank(((JSONObject) dataJsonValueTemp).getString(imptattr));
                }
            }
            if (flag) {
                // The error points at the column of the import attribute, e.g. "org.number".
                fieldKey = fieldKey.concat(".").concat(imptattr);
                String cellIndex = getCellIndex(fieldKey, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNum));
            }
        }
        if (fieldProp instanceof MuliLangTextProp) {
            // A multilingual value is an object keyed by language, and only the current language's
            // text is required to be non-blank.
            if (StringUtils.isBlank(dataJsonValue.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                String cellIndex = getCellIndex(fieldKey, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNum));
            }
        }
    }
}
