/*
 * Finds import cells the user may not fill and writes one row error log entry for each. For each
 * bill and each entity key in its data, the entity's set of non-permitted fields comes from the
 * shared validate params. Every row, whether a single object or each element of an array, is then
 * scanned for those fields by getErrCollect. The data itself is never changed.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 字段级权限校验器
 * 导入字段没权限时，记录日志
 **/
public final class FieldControlValidator extends InnerValidateHandler {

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
            dataMap.forEach((entity, jsonValue) -> {
                Set<String> nonFieldPerm = getDataValidateParams().getNonFieldPermMap(entity);
                // An entity with no restricted fields is skipped. The return only ends this lambda
                // call, so the loop goes on with the next entity key.
                if (nonFieldPerm == null || nonFieldPerm.size() == 0) {
                    return;
                }
                // An entity's value is either an array of rows or one row object; both shapes are
                // fed row by row to the same check.
                if (jsonValue instanceof JSONArray) {
                    for (Object data : (JSONArray) jsonValue) {
                        JSONObject rowJSON = (JSONObject) data;
                        getErrCollect(rowJSON, nonFieldPerm, billData, importLog, entity);
                    }
                } else {
                    JSONObject rowJSON = (JSONObject) jsonValue;
                    getErrCollect(rowJSON, nonFieldPerm, billData, importLog, entity);
                }
            });
        }
    }

    /**
     * For each forbidden field, a hit on the row itself is logged (code 4) with the row's
     * $excelIndex. Only when the row lacks the field are its array-valued children searched, and
     * each child row holding it is logged with its own $excelIndex. Deeper nesting is not
     * searched.
     */
    @ExcludeFromJacocoGeneratedReport
    private void getErrCollect(JSONObject rowJSON, Collection<String> nonFieldPerm, ImportBillData billData,
                               ImportLog importLog, String entity) {
        nonFieldPerm.forEach(field -> {
            if (rowJSON.containsKey(field)) {
                String cellIndex = getCellIndex(field, entity);

                DataValidateServiceHelper.writeRowErrorLog(4, importLog,
                        billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        rowJSON.getIntValue("$excelIndex"), cellIndex,
                        getCellName(cellIndex, entity));
            } else {
                rowJSON.values().stream()
                        .filter(value -> value instanceof JSONArray)
                        .forEach(ob -> ((JSONArray) ob).forEach(jsonOb -> {
                            if (((JSONObject) jsonOb).containsKey(field)) {
                                String cellIndex = getCellIndex(field, entity);
                                DataValidateServiceHelper.writeRowErrorLog(4,
                                        importLog, billData.getSheetName(),
                                        billData.getStartIndex(), billData.getEndIndex(),
                                        ((JSONObject) jsonOb).getIntValue("$excelIndex"), cellIndex,
                                        getCellName(cellIndex, entity));
                            }
                        }));
            }
        });
    }
}
