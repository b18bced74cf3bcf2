/*
 * Checks the format of imported cells against entity metadata and writes a row error log entry per
 * failing cell. validate loads the MainEntityType named by each data key and hands every row to
 * iterateProp, which recurses into entry rows. For each non-null field, iterateProp runs a phone,
 * email or generic format check. Other fields then get the decimal range and precision, text
 * length and combo item checks. Unique-key fields that fail the generic check leave their bill's
 * start index in failedRowIndex, exposed through getFailedRowIndex.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据格式校验
 **/
public final class FormatValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(FormatValidator.class);
    /**
     * Entries are only ever added, from iterateProp, and nothing here clears the set. Reusing one
     * validator across imports therefore keeps earlier indexes, and the getter hands out this live
     * set.
     */
    private Set<Integer> failedRowIndex = new HashSet<>();
    private ValidatorUtils validatorUtils = new ValidatorUtils();

    public Set<Integer> getFailedRowIndex() {
        return this.failedRowIndex;
    }

    /**
     * Skips null or empty input, a disabled validator and delete templates. Each key of a bill's
     * data map serves both as the entity number for metadata and as the key for marks and field
     * lists. Its value is one row object or an array of rows.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 是否需要生效?
        if (!isEnable() || getDataValidateParams().isDeleteTemplate()) {
            return;
        }

        for (ImportBillData billData : billDataList) {
            Map<String, Object> dataMap = billData.getData();
            dataMap.forEach((mainEntityId, value) -> {
                // 获取主实体元数据
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
                Map<String, String> marksMap = getDataValidateParams().getMarksMap(mainEntityId);
                if (value instanceof JSONArray) {
                    for (Object data : (JSONArray) value) {
                        iterateProp(mainEntityId, entityType.getProperties(), (JSONObject) data, billData, importLog, marksMap);
                    }
                } else {
                    iterateProp(mainEntityId, entityType.getProperties(), (JSONObject) value, billData, importLog, marksMap);
                }
            });
        }
    }

    /**
     * errorCollect is local to this call, and each recursive call gets its own. Every branch that
     * logs from it clears it afterwards, so messages never carry over to the next property.
     * entityNumber stays the top entity's key during recursion, so entry fields are resolved to
     * cells and field lists through that key.
     */
    @ExcludeFromJacocoGeneratedReport
    private void iterateProp(String entityNumber, DataEntityPropertyCollection properties, JSONObject data,
                             ImportBillData billData, ImportLog importLog, Map<String, String> marksMap) {
        ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                JSONArray entryDataCollection = data.getJSONArray(property.getName());
                if (entryDataCollection == null) {
                    // 如果此分录从未填写值,则进行下一对象校验
                    continue;
                }
                // Entry rows are validated against the entry's own item properties; the continue
                // keeps the entry array itself out of the field checks below.
                DataEntityPropertyCollection entryProperties = ((EntryProp) property)
                        .getDynamicCollectionItemPropertyType().getProperties();
                entryDataCollection.forEach(entryData -> iterateProp(entityNumber, entryProperties, (JSONObject) entryData, billData, importLog, marksMap));
                continue;
            }
            // 1：获取字段对应的值
            Object value = data.get(property.getName());
            // 2：空值不进行校验,没填就是没填
            if (Objects.isNull(value)) {
                continue;
            }

            // 判断是否需要手机号格式校验
            if (getDataValidateParams().getNeedFormatTelFields(entityNumber).contains(property.getName())) {
                // 校验手机号格式
                validatorUtils.checkTelFormat((String) value, errorCollect, getDataValidateParams().getCountryToAreaCode());
                // checkTelFormat reports problems by adding messages to errorCollect. Only the
                // first message is logged (code 1) as the cell text, and the list is then cleared.
                // Phone fields skip every later check through the continue, whether or not they
                // failed.
                if (errorCollect.size() > 0) {

                    String cellIndex = getCellIndex(property.getName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(1, importLog,
                            billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                            errorCollect.get(0));
                    errorCollect.clear();
                }
                continue;
            }
            // 判断是否需要邮箱地址格式校验
            if (getDataValidateParams().getNeedFormatEmailFields(entityNumber).contains(property.getName())) {
                // 校验邮箱地址格式
                validatorUtils.checkEmailFormat((String) value, errorCollect);
                // Email failures log code 2 with the cell name and raw value instead of the
                // validator's message. Like phone fields, email fields then skip every later
                // check.
                if (errorCollect.size() > 0) {
                    String cellIndex = getCellIndex(property.getName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(2, importLog,
                            billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                            getCellName(cellIndex, entityNumber), value);
                    errorCollect.clear();
                }
                continue;
            }
            // Generic check for every other field, given the whole row and the entity's marks map;
            // any failure message lands in errorCollect.
            validatorUtils.formatValidate(data, errorCollect, property, marksMap);
            // A failure logs code 3, and only a clean result leads on to checkFieldValueRange. The
            // length and combo checks after this block run either way, so one cell can produce
            // several log entries.
            if (errorCollect.size() > 0) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                // 写日志
                DataValidateServiceHelper.writeRowErrorLog(3, importLog,
                        billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                        getCellName(cellIndex, entityNumber), value);

                // A failing unique-key field adds the bill's start index, not the row's
                // $excelIndex, to failedRowIndex. A null or empty key list adds nothing.
                List<String> uniqueKey = getDataValidateParams().getUniqueKeyFieldsMap().get(entityNumber);
                // 唯一键字段格式校验失败时，记录该行索引
                if (ObjectUtils.isNotEmpty(uniqueKey) && uniqueKey.contains(property.getName())) {
                    failedRowIndex.add(billData.getStartIndex());
                }
                errorCollect.clear();
            } else {
                // 以下校验在基本数据格式校验通过后进行
                checkFieldValueRange(entityNumber, data, billData, importLog, property, data.get(property.getName()));
            }
            // 2.2、 字段长度校验
            checkTextFieldLength(entityNumber, data, billData, importLog, property, value);

            // 2.3、 combo字段数据校验
            checkMulComboField(entityNumber, importLog, billData, property, value);
        }
    }

    /**
     * Only ComboProp fields are checked. A map from each item's localized display name to its
     * stored value is built, and the cell text must consist of display names. Example with items
     * named A and B: "A,B" and "A" pass, while "A,C" fails and logs code 22 with the text
     * shortened by optimizeTipsValue.
     */
    private void checkMulComboField(String entityNumber, ImportLog importLog, ImportBillData billData, IDataEntityProperty property, Object keyValue) {
        Map<String, Map<String, Object>> comboItems = new HashMap<>(16);
        if (property instanceof ComboProp) {
            Map<String, Object> itmes = new HashMap<>(16);
            comboItems.put(property.getName(), itmes);
            ComboProp temp = (ComboProp) property;
            for (ValueMapItem item : temp.getComboItems()) {
                itmes.put(item.getName().getLocaleValue(), item.getValue());
            }
            // 校验复合combo value是否是合法的
            boolean isValidCombo = true;
            if (!comboItems.isEmpty() && comboItems.containsKey(property.getName())) {
                Map<String, Object> fieldVal = comboItems.get(property.getName());
                String comboVal = keyValue.toString();
                // The full-width comma is tested first. Text containing both separators is split
                // only on it, so any part still holding an ASCII comma must match a whole display
                // name.
                if (comboVal.contains("，")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, "，");
                } else if (comboVal.contains(",")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, ",");
                } else {
                    // For a single value the raw cell object is looked up. A missing item, or one
                    // whose stored value is null or empty, marks the combo invalid.
                    Object returnVal = fieldVal.get(keyValue);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        isValidCombo = false;
                    }
                }
            }
            if (!isValidCombo) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(22, importLog,
                        billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, entityNumber), optimizeTipsValue(keyValue.toString()));
            }
        }
    }

    /**
     * Returns false at the first part that is not a display name, true otherwise. String.split
     * drops trailing empty parts, so "A,B," is checked as A and B.
     */
    private boolean checkComboValue(Map<String, Object> fieldVal, String comboVal, String dot) {
        for (String str : comboVal.split(dot)) {
            String val = (String) fieldVal.get(str);
            if (Objects.isNull(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only DecimalProp values are checked. A value outside checkScope logs code 25 with the
     * property's data scope and returns, so its precision is not checked.
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFieldValueRange(String entityNumber, JSONObject data, ImportBillData billData,
                                      ImportLog importLog, IDataEntityProperty property, Object value) {
        // 空值不校验
        if (Objects.isNull(value)) {
            return;
        }
        if (property instanceof DecimalProp) {
            // 1、 值域范围校验
            if (!((DecimalProp) property).checkScope(value)) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                // 记录日志
                DataValidateServiceHelper.writeRowErrorLog(25, importLog,
                        billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber), optimizeTipsValue(value.toString()),
                        ((DecimalProp) property).getDataScope());
                return;
            }
            // 2、 精度校验：整数位数（precision-scale）与小数位数（scale）
            if (value != null) {
                String valueTemp = String.valueOf(value);
                // Integer digits are precision minus scale. Example: precision 10 and scale 2 give
                // 8 integer and 2 decimal digits. "12345678.9" passes, while "123.456" (three
                // decimals) and "123456789" (nine integer digits) fail and log code 28 with both
                // limits.
                int integerPlaces = ((DecimalProp) property).getPrecision() - ((DecimalProp) property).getScale();
                int decimalPlaces = ((DecimalProp) property).getScale();
                if (integerPlaces == 0 && decimalPlaces == 0) {
                    return;
                }
                // 科学计数法，转plainString
                if (valueTemp.contains("E")) {
                    // Only an uppercase E is treated as scientific notation. "1.5E3" becomes
                    // "1500" before matching, so digits are counted in plain form.
                    valueTemp = (new BigDecimal(valueTemp)).toPlainString();
                }
                // 校验是否符合精度
                // 考虑整数
                Pattern pattern;
                // With decimals allowed, the pattern accepts either a signed number with up to
                // integerPlaces digits, a dot and 1 to decimalPlaces digits, or a plain signed
                // integer. With scale 0 only the integer form passes, so "12.0" and "12." fail.
                if (decimalPlaces > 0) {
                    pattern = Pattern.compile(
                            "^[-+]?([0-9]{1," + integerPlaces + "})[.]([0-9]{1," + decimalPlaces + "})$" + "|^[-+]?[0-9]{1," + integerPlaces + "}$");
                } else {
                    pattern = Pattern.compile("^[-+]?[0-9]{1," + integerPlaces + "}$");
                }

                Matcher matcher = pattern.matcher(valueTemp);
                if (!matcher.matches()) {
                    String cellIndex = getCellIndex(property.getName(), entityNumber);
                    // 记录日志
                    DataValidateServiceHelper.writeRowErrorLog(28, importLog,
                            billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, entityNumber),
                            optimizeTipsValue(value.toString()), integerPlaces, decimalPlaces);
                }
            }

        }

    }

    /**
     * Length bounds are inclusive, counted with String.length. Example with min 0 and max 10: an
     * 11-character value logs code 21 with the range shown as "[0,10]".
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkTextFieldLength(String entityNumber, JSONObject data, ImportBillData billData,
                                      ImportLog importLog, IDataEntityProperty property, Object value) {
        // 空值不校验
        if (Objects.isNull(value)) {
            return;
        }
        if (property.getName().endsWith("_tag")
                && ((TextProp) property).getMaxLenth() == 0 && ((TextProp) property).getMinLenth() == 0) {
            // _tag字段且最大、最小长度都为0时不校验
            return;
        }
        // Multi-language cells are read as a JSON object, and each non-null entry is checked on
        // its own. A failing entry is logged against the cell resolved for the property name, a
        // dot and that entry's key.
        if (property instanceof MuliLangTextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            data.getJSONObject(property.getName()).forEach((fieldKey, fieldValue) -> {
                if (Objects.isNull(fieldValue)) {
                    return;
                }
                if (fieldValue.toString().length() > maxLenth || fieldValue.toString().length() < minLenth) {
                    String cellIndex = getCellIndex(property.getName().concat(".").concat(fieldKey), entityNumber);
                    // 记录日志
                    DataValidateServiceHelper.writeRowErrorLog(21, importLog,
                            billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                            getCellName(cellIndex, entityNumber), optimizeTipsValue(fieldValue.toString()), "[".concat(String.valueOf(minLenth)).concat(",")
                                    .concat(String.valueOf(maxLenth)).concat("]"));
                }
            });
        } else if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            if (value.toString().length() > maxLenth || value.toString().length() < minLenth) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                // 记录日志
                DataValidateServiceHelper.writeRowErrorLog(21, importLog,
                        billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                        getCellName(cellIndex, entityNumber), optimizeTipsValue(value.toString()), "[".concat(String.valueOf(minLenth)).concat(",")
                                .concat(String.valueOf(maxLenth)).concat("]"));
            }
        }
    }

    /**
     * Shortens values for error messages: beyond 30 characters the first 30 are kept and "..." is
     * appended, so a 35-character value becomes 33 characters. Values of 30 or fewer characters
     * are returned unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    private String optimizeTipsValue(String fieldValue) {
        if (fieldValue.length() > 30) {
            fieldValue = fieldValue.substring(0, 30).concat("...");
        }
        return fieldValue;
    }
}
