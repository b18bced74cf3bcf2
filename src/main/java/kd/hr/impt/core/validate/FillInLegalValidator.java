/*
 * Rejects entry-row id columns on imports whose op type is "new" (any case), writing a row error
 * (code 23) per offending cell. For each bill, the main entity's properties are loaded once and
 * every row of every entity key is passed to the check. The check looks at each array-valued field
 * of the row and reads the key made of the field name plus "_id" from each element. It logs when
 * that value is non-empty and the main entity's property of that name is not a TreeEntryProp.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 填写非法列校验：新增导入时分录行填写了_id列（树形分录除外）则记录错误
 **/
@ExcludeFromJacocoGeneratedReport
public final class FillInLegalValidator extends InnerValidateHandler {

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 是否需要生效?
        if (!isEnable()) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            // Properties come from the bill's main entity, not from the entity key being iterated,
            // so an array field on any row is looked up among the main entity's properties by its
            // own name.
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(billData.getMainEntityId()).getProperties();
            for (Map.Entry<String, Object> entry : billData.getData().entrySet()) {
                String entityNum = entry.getKey();
                Object dataJson = entry.getValue();
                if (dataJson instanceof JSONArray) {
                    for (Object data : (JSONArray) dataJson) {
                        JSONObject jsonObject = (JSONObject) data;
                        checkEntryentityIdFieldForNewAndUpdateTpl(properties, billData, jsonObject, entityNum, importLog);
                    }
                } else {
                    JSONObject jsonObject = (JSONObject) dataJson;
                    checkEntryentityIdFieldForNewAndUpdateTpl(properties, billData, jsonObject, entityNum, importLog);
                }
            }
        }
    }

    /**
     * Example: a row holds "entryentity" as an array of two rows, and the second has
     * "entryentity_id" = "1001". This yields one error at the second row's $excelIndex, with the
     * cell resolved for "entryentity_id". An empty or missing id passes, as does any id under a
     * tree entry.
     */
    private void checkEntryentityIdFieldForNewAndUpdateTpl(DataEntityPropertyCollection properties, ImportBillData billData, JSONObject jsonObject, String entityNum, ImportLog importLog) {
        // 仅新增导入时校验：分录行不能填写分录_id字段（树形分录除外）
        if (!"new".equalsIgnoreCase(billData.getOpType())) {
            return;
        }
        for (Map.Entry<String, Object> fieldEntry : jsonObject.entrySet()) {
            String fieldNumber = fieldEntry.getKey();
            Object dataJson = fieldEntry.getValue();
            if (dataJson instanceof JSONArray) {
                for (Object data : (JSONArray) dataJson) {
                    JSONObject jsonObject2 = (JSONObject) data;
                    String entityIdKey = fieldNumber + "_id";
                    // The id value is cast to String, so a non-string value in that column throws
                    // here instead of being logged.
                    String val = (String) jsonObject2.get(entityIdKey);
                    // 导入模板中存在填写非法列时，记录错误
                    if (StringUtils.isNotEmpty(val) && !(properties.get(fieldNumber) instanceof TreeEntryProp)) {
                        String cellIndex = getCellIndex(entityIdKey, entityNum);

                        DataValidateServiceHelper.writeRowErrorLog(23, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                                jsonObject2.getIntValue("$excelIndex"), cellIndex,
                                getCellName(cellIndex, entityNum));
                    }
                }
            }
        }
    }
}
