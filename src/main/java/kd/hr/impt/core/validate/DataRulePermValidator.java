/*
 * Checks each imported bill against the current user's data rules. For every entity in getData(),
 * handleDataJson picks the rule expression by entity and by the permission status derived from the
 * row or bill op type, then evaluates it. Add and update templates take variable values from the
 * imported JSON; delete templates take them from the stored record looked up by pkId. After the
 * rows, hasF7BdPermit checks every F7 value of the bill against the base-data ids the data rules
 * allow. Failures become row errors with codes 10, 11, 24 or 27.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据规则权限校验器
 */
public final class DataRulePermValidator extends InnerValidateHandler {

    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(DataRulePermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch, or a disabled handler, returns before any rule is read.
        if (null == billDataList || billDataList.size() == 0) {
            return;
        }
        boolean enable = isEnable();
        if (!enable) {
            return;
        }
        // 所有已存在的单据数据
        Map<Object, DynamicObject> existsEntityDyMap = getDataValidateParams().getBaseDataContainer().getExistsEntityDyMap();
        for (ImportBillData billData : billDataList) {
            // 获取当前匹配记录中的所有数据
            billData.getData().forEach((key, value) -> {
                // Each row of an entry is evaluated on its own, all against the same stored
                // record, which is null when the bill has no pkId.
                if (value instanceof JSONArray) {
                    for (Object json : (JSONArray) value) {
                        handleDataJson(key, (JSONObject) json, importLog, billData, billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()));
                    }
                } else {
                    handleDataJson(key, (JSONObject) value, importLog, billData, billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()));
                }
            });
            // 数据规则中F7值批量权限校验
            hasF7BdPermit(billData, importLog);
        }
    }

    /**
     * 单据数据逐一校验 校验方法区分 新增/更新和删除
     *
     * @param entityId
     * @param dataJson
     * @param importLog
     * @param billData
     * @param existsEntityDy
     */
    private void handleDataJson(String entityId, JSONObject dataJson, ImportLog importLog, ImportBillData billData, DynamicObject existsEntityDy) {
        // 优先取数据行上的操作类型，否则取单据的操作类型
        String opType = dataJson.containsKey("$opType") ? dataJson.getString("$opType") : billData.getOpType();
        // The permission status used to pick the expression comes from
        // DataValidateServiceHelper.getPermissionStatus of the op type; a null expression means no
        // rule applies and the row passes.
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityId, DataValidateServiceHelper.getPermissionStatus(opType));
        // "1=1" allows everything, so no evaluation happens; "1!=1" allows nothing, so the row
        // fails at once without reading any variables.
        if (bosExpression != null && !"1=1".equals(bosExpression.getExpression())) {
            String dataRuleScript = bosExpression.getExpression();
            // An AtomicBoolean is passed so the helpers and their lambdas can flip the result,
            // which a captured local variable could not.
            AtomicBoolean validateResult = new AtomicBoolean(true);
            if ("1!=1".equals(dataRuleScript)) {
                validateResult.set(false);
            } else {
                Set<String> vars = bosExpression.getVars();
                Map<String, Object> varValues = new HashMap<>(vars.size());
                LOGGER.info("DataRulePermValidator_handleDataJson(),entityId:{},isError:{},bosExpression：{}", entityId, bosExpression.isError(), bosExpression.toString());
                // 数据规则配置错误时，不管数据规则，直接跳过
                if (bosExpression.isError() || StringUtils.isBlank(bosExpression.toString())) {
                    return;
                }
                // A delete failure writes error 10 and returns, so error 11 is not written as
                // well; an add or update failure falls through to error 11 below.
                if (getDataValidateParams().isDeleteTemplate()) {
                    validateOfDelType(existsEntityDy, bosExpression, validateResult, vars, varValues);
                    if (!validateResult.get()) {
                        DataValidateServiceHelper.writeRowErrorLog(10, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
                        return;
                    }
                } else {
                    validateOfCommonType(dataJson, billData, bosExpression, validateResult, vars, varValues);
                }
            }
            if (!validateResult.get()) {
                DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
            }
        }
    }

    /**
     * 规则解析 新增/更新类型
     *
     * @param dataJson
     * @param billData
     * @param bosExpression
     * @param validateResult
     * @param vars
     * @param varValues
     */
    @ExcludeFromJacocoGeneratedReport
    private void validateOfCommonType(JSONObject dataJson, ImportBillData billData, BOSExpression bosExpression, AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues
    ) {
        // Header fields are loaded first; each entry row starts again from the header values and
        // overwrites them key by key.
        dataJson.entrySet().forEach(entry -> DataValidateServiceHelper.containsKey(vars, varValues, entry));
        // 含有主字段 又包含子字段 且字段属于不同单据体
        // 那么就可能用到多个单据体  且不匹配同一行 这样不支持
        List<Object> collects = dataJson.values().stream().filter(value -> value instanceof JSONArray && vars.stream().anyMatch(key -> ((JSONArray) value).getJSONObject(0).containsKey(key))).collect(Collectors.toList());
        // Only entry arrays whose first row holds some rule variable are kept; if more than one
        // remains, just a warning is logged and validateResult is left as it is.
        if (collects.size() > 1) {
            LOGGER.warn("DataRulePermValidator_validateOfCommonType() sheetName:{},index:{} warn:{},", billData.getSheetName(), billData.getStartIndex(), ResManager.loadKDString("数据规则配置错误，控制字段不允许来自于多个单据体。", "DataRulePermValidator_1", "hrmp-hies-import"));
        } else if (collects.size() == 1) {
            JSONArray entryJson = (JSONArray) collects.get(0);
            // The header values are snapshot before the loop; without the reset, a variable
            // missing from a later row would keep the value of the row before it. Example: with
            // three rows, if row 2 fails the loop stops and row 3 is never evaluated.
            Map<String, Object> headerValues = new HashMap<>(varValues);
            for (int index = 0; index < entryJson.size(); index++) {
                varValues.clear();
                varValues.putAll(headerValues);
                entryJson.getJSONObject(index).entrySet().forEach(entry -> DataValidateServiceHelper.containsKey(vars, varValues, entry));
                LOGGER.info("DataRulePermValidator.validateOfCommonType(),vars:{},varValues:{}", vars, varValues);
                // 逐行通过数据规则校验，任一行不符合即校验不通过
                if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    validateResult.set(false);
                    break;
                }
            }
        } else {
            // With no entry variables the rule is evaluated once over the header values, and a
            // null expr passes.
            LOGGER.info("DataRulePermValidator.validateOfCommonType(),vars:{},varValues:{}", vars, varValues);
            // 根据用户的实际行数据，通过数据规则再次进行过滤，expr为空时不校验
            if (bosExpression.getExpr() != null && !(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }

    /**
     * 辅助方法用于判断是否有F7的基础资料权限
     *
     * @param billData
     * @param importLog
     */
    @ExcludeFromJacocoGeneratedReport
    private void hasF7BdPermit(ImportBillData billData, ImportLog importLog) {
        // 当前单据所有数据
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        // 遍历找到对应的F7的jsonobject
        for (Object basedata : allBaseDataJson.values()) {
            // A single F7 value without permission is reported with error 27, carrying the field
            // name and value name, when it came from a default value; otherwise it gets error 24
            // at its cell.
            if (basedata instanceof JSONObject) {
                // 单个F7值
                String errorF7BdKey = getErrorF7BdKey((JSONObject) basedata, billData);
                // 不为空表示该F7值无权限
                if (StringUtils.isNotEmpty(errorF7BdKey)) {
                    if (((JSONObject) basedata).containsKey("$isDefaultValue")) {
                        // 默认值的F7，记录字段名称与值
                        DataValidateServiceHelper.writeRowErrorLog(27, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), ((JSONObject) basedata).getString("$fieldNameOfDefaultValue"), ((JSONObject) basedata).getString("name"));
                    } else {
                        String cellIndex = getCellIndex(errorF7BdKey, billData.getMainEntityId());
                        DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, billData.getMainEntityId()));
                    }
                }
            } else if (basedata instanceof JSONArray) {
                // 多个F7值
                JSONArray jsonArray = (JSONArray) basedata;
                // 遍历F7数组查找其中的错误key
                jsonArray.forEach(item -> {
                    // Every element of a multi-value F7 is checked, and each unpermitted one gets
                    // its own error 24; the default-value case is not distinguished here.
                    String errorF7BdKey = getErrorF7BdKey((JSONObject) item, billData);
                    if (StringUtils.isNotEmpty(errorF7BdKey)) {
                        String cellIndex = getCellIndex(errorF7BdKey, billData.getMainEntityId());
                        DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, billData.getMainEntityId()));
                    }
                });
            }
        }
    }


    /**
     * 判断是否有F7的基础资料权限，无权限时返回字段key
     *
     * @param basedata
     * @param billData
     * @return
     */
    private String getErrorF7BdKey(JSONObject basedata, ImportBillData billData) {
        // The permitted set is keyed by main entity, referenced entity and first-level field key;
        // a null set means no rule restricts this field. The full field key, not the first-level
        // one, is returned so getCellIndex can find the column; for example, permitted {1, 2} and
        // id 3 return the key, while id 2 returns null.
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        // 先判断是否有数据规则权限导入的权限
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        Set<Long> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(), basedata.getString("$basedataentity"), fieldKey);
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(basedata.getLong("id"))) {
            // 如果不包含，就写入到错误日志中
            return basedata.getString("$basedataFieldKey");
        }
        return null;
    }

    /**
     * 规则解析 删除类型
     *
     * @param existsEntityDy
     * @param bosExpression
     * @param validateResult
     * @param vars
     * @param varValues
     */
    @ExcludeFromJacocoGeneratedReport
    private void validateOfDelType(DynamicObject existsEntityDy, BOSExpression bosExpression, AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues) {
        // Without a stored record there is nothing to evaluate and the result stays true.
        if (existsEntityDy == null)
            return;
        // vars包含了主单据字段与单据体字段,这里使用一个临时变量保存,做数据规则过滤
        List<String> varsTemp = Lists.newArrayListWithExpectedSize(vars.size());
        varsTemp.addAll(vars);
        // 提取主单据字段的值加载到varValues
        vars.stream().filter(key -> existsEntityDy.containsProperty(key.split("\\.")[0])).forEach(key -> {
            varValues.put(key, existsEntityDy.get(key));
            // 主单据字段不再需要
            varsTemp.remove(key);
        });
        // Fewer values than variables means some come from entries. An entry collection is used
        // when its first row has the property named by the first remaining variable; each row
        // overwrites those variables and the rule is evaluated, and the first failing row sets
        // false and returns from the lambda, which ends only that collection.
        if (varValues.size() < vars.size()) {
            // 数据规则,数据控制字段来自子单据中的值,遍历子单据中的的各个实体,提取数据规则的所有的值
            List<ICollectionProperty> collectionProperties = existsEntityDy.getDataEntityType().getProperties().getCollectionProperties(true);
            collectionProperties.stream().filter(prop -> prop instanceof EntryProp).forEach(prop -> {
                DynamicObjectCollection dynamicObjectCollection = existsEntityDy.getDynamicObjectCollection(prop.getName());
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0 && dynamicObjectCollection.get(0).containsProperty(varsTemp.get(0).split("\\.")[0])) {
                    // 遍历每个单据体,提取数据规则的值,校验数据规则
                    for (DynamicObject dy : dynamicObjectCollection) {
                        varsTemp.forEach(key -> varValues.put(key, dy.get(key)));
                        if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                            // 数据规则校验不通过,直接返回
                            validateResult.set(false);
                            return;
                        }
                    }
                }
            });
        } else if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
            // 数据规则校验不通过
            validateResult.set(false);
        }
    }
}
