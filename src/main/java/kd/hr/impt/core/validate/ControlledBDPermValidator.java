/*
 * Checks that an imported bill only references data the current user may use under data control.
 * For each bill, validate walks every entity in getData() and, row by row, has handleBaseDataCtrl
 * test the main business unit against the units the user holds for that entity. Then, unless the
 * template is a delete template, ControlBDF7Validate tests every F7 value marked $isBaseDataCtrl
 * against the permitted ids for its use org. Both paths read the BaseDataContainer from
 * getDataValidateParams(), and org-function answers are cached in its getMainOrgPerm() map.
 * Failures are written as row errors with codes 7 or 10 through DataValidateServiceHelper.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 受数据控制基础资料权限校验，F7值是否合理需要根据引入单据主业务单元与组织维度基础资料进行校验。
 */
public final class ControlledBDPermValidator extends InnerValidateHandler {

    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(ControlledBDPermValidator.class);

    /**
     * 组织接口
     */
    private OrgService service;

    /**
     * 组织接口初始化
     */
    {
        // Runs for every new instance, so each validator owns one OrgService, used only for the
        // org-function checks in checkOrgPermForHasAllPerm.
        service = new OrgService();
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch, or a handler switched off via isEnable, ends the call before any
        // lookup, so nothing is logged.
        if (null == billDataList || billDataList.size() == 0) {
            return;
        }
        boolean enable = isEnable();
        if (!enable) {
            return;
        }
        // 基础数据容器
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // 所有已存在的单据数据
        Map<Object, DynamicObject> existsEntityDyMap = getDataValidateParams().getBaseDataContainer().getExistsEntityDyMap();
        // Each bill goes through two passes in order: first the main business unit of every row,
        // then all F7 values of the whole bill; the second pass runs only when the template is not
        // a delete template.
        for (ImportBillData billData : billDataList) {
            // 获取当前匹配记录中的所有数据
            billData.getData().forEach((entity, jsonValue) -> {
                // 实体信息
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                // An entry value is a JSONArray holding one JSONObject per row; every row is
                // checked against the same stored record, found in existsEntityDyMap by the bill's
                // pkId, or null when the bill has no pkId.
                if (jsonValue instanceof JSONArray) { // 子单据
                    for (Object data : (JSONArray) jsonValue) {
                        handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject) data, billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()), entityType);
                    }
                } else { // 主单据
                    handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject) jsonValue, billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()), entityType);
                }
            });
            // 是否为删除类型
            if (!getDataValidateParams().isDeleteTemplate()) {
                // 如果是常规类型+更新类型，则进行F7权限校验逻辑，否则无需校验
                ControlBDF7Validate(importLog, baseDataContainer, billData);
            }
        }
    }

    /**
     * 批量校验引入F7值是否存在权限
     *
     * @param importLog
     * @param baseDataContainer
     * @param billData
     */
    private void ControlBDF7Validate(ImportLog importLog, BaseDataContainer baseDataContainer, ImportBillData billData) {
        // 当前单据所有数据
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        // Only values carrying the $isBaseDataCtrl marker are checked; for a multi-value field the
        // marker is read from the first element, and then every element is checked on its own.
        for (Object basedata : allBaseDataJson.values()) {
            if (basedata instanceof JSONObject && ((JSONObject) basedata).containsKey("$isBaseDataCtrl")) {
                checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) basedata);
            } else if (basedata instanceof JSONArray && ((JSONArray) basedata).getJSONObject(0).containsKey("$isBaseDataCtrl")) {
                JSONArray basedataJsonArray = (JSONArray) basedata;
                basedataJsonArray.forEach(jsonObject -> checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject));
            }
        }
    }

    /**
     * 受权限控制基础资料校验
     *
     * @param importLog
     * @param baseDataContainer
     * @param billData
     * @param data
     * @param entityType
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleBaseDataCtrl(ImportLog importLog, BaseDataContainer baseDataContainer, ImportBillData billData, JSONObject data, DynamicObject dy, MainEntityType entityType) {
        // Three cases are chosen in order: with all-unit permission only the org function is
        // tested; for a delete template the stored record's main org must be among the permitted
        // units (error 10 on the bill's first row); otherwise the imported main org must be
        // present and permitted (error 7 at its cell). Example: permitted units [101, 102] and an
        // imported main org id 103 give contains false, so error 7 is written.
        String entityNumber = entityType.getName();
        // 获取主信息单元列值
        JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
        // 当前实体有权限的主业务单元，首个值为-2时表示有全业务单元权限
        List<Long> permBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
        // 主业务单元包含-2时，表示有全组织的数据权限，不进行下一步判断
        if (permBU.get(0) == -2) {
            // 有全组织权限时，仍需判断主业务单元是否具备该实体的组织职能
            if (mainOrgValue != null) {
                checkOrgPermForHasAllPerm(importLog, baseDataContainer, billData, data, entityType);
            }
            return;
        }
        if (getDataValidateParams().isDeleteTemplate()) {
            // 删除类型时，校验已存在数据的主业务单元是否有权限
            DynamicObject mainOrgDy = dy.getDynamicObject(entityType.getMainOrg());
            // For deletes the main org is read from the stored record dy, not from the imported
            // row, so a different value in the file cannot change the outcome.
            if (!permBU.contains(mainOrgDy.getLong("id"))) {
                DataValidateServiceHelper.writeRowErrorLog(10, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
            }
        } else {
            if (mainOrgValue == null || !permBU.contains(mainOrgValue.getLong("id"))) {
                // The cell is taken from the column that actually carried the org value
                // ($basedataFieldKey) and falls back to the entity's main-org property name when
                // that key is absent or empty.
                String cellIndex;
                if (mainOrgValue == null) {
                    // 当前实体主业务单元不存在
                    cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                } else {
                    String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                    if (StringUtils.isEmpty(mainOrgFieldKey)) {
                        cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                    } else {
                        cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
                    }
                }
                // The message needs the template field's imptattr format and the field's main
                // property names, both looked up with getLevelOneKey of the field key under the
                // entity number; getPutWhereKey then renders the offending value for the log,
                // using the extended F7 uniqueness fields when configured.
                if (mainOrgValue != null) {
                    // 主业务单元字段配置
                    Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                    String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                    if (StringUtils.isNotEmpty(mainOrgFieldKey)) {
                        DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                        String baseDataFormat = fieldDy.getString("imptattr");
                        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                        DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, entityNumber), getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName, data, getExtF7UniqueVal(entityNumber, ImportUtil.getLevelOneKey(mainOrgFieldKey))));
                    }
                }
            }
        }
    }

    /**
     * 有全组织权限时，校验主业务单元是否具备该实体的组织职能
     * @param importLog
     * @param baseDataContainer
     * @param billData
     * @param data
     * @param entityType
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkOrgPermForHasAllPerm(ImportLog importLog, BaseDataContainer baseDataContainer, ImportBillData billData, JSONObject data, MainEntityType entityType){
        // Even with all-unit permission, the main org must have the org function that
        // PermCommonUtil maps to this entity, as answered by OrgService.checkOrgFunction. Answers
        // are cached in the container per function id and then per org id, so each pair is queried
        // once per container; for example, two rows with org 5 for the same entity call the
        // service once, and the second row reads the cached value.
        String entityNumber = entityType.getName();
        // 获取主信息单元列值
        JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
        if (mainOrgValue != null){
            // 主业务单元id
            Long orgid = mainOrgValue.getLong("id");
            if (orgid == null) {
                // 主业务单元id为空，直接返回
                return;
            }
            // 根据实体获取对应的组织职能编码
            String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNumber);
            // 缓存校验结果以提高性能
            Map<Object, Boolean> map = (Map) baseDataContainer.getMainOrgPerm().computeIfAbsent(permOrgFuncId, val -> Maps.newConcurrentMap());
            // A null lookup means the pair has not been asked yet; a cached false is reused just
            // like a cached true.
            Boolean ret = map.get(orgid);
            if (ret == null){
                // 检查主业务单元是否具备该组织职能
                ret = service.checkOrgFunction(orgid, permOrgFuncId);
                // 缓存结果
                map.put(orgid, ret);
                LOGGER.info("checkOrgPermForHasAllPerm_orgid="+orgid+",ret="+ret);
            }
            if (!ret){
                // The cell is located as in handleBaseDataCtrl: the field key when present,
                // otherwise the entity's main-org property name.
                String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                // 定位主业务单元所在单元格
                String cellIndex;
                if(StringUtils.isBlank(mainOrgFieldKey)){
                    cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                }else {
                    cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
                }
                Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                // As in handleBaseDataCtrl, without a field key the template field configuration
                // cannot be looked up, so no error is written for that case.
                if (StringUtils.isNotBlank(mainOrgFieldKey)) {
                    DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                    String baseDataFormat = fieldDy.getString("imptattr");
                    Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                    Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                    // The where-key is built from the current row's JSON.
                    DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, entityNumber), getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName, data, getExtF7UniqueVal(entityNumber, ImportUtil.getLevelOneKey(mainOrgFieldKey))));
                }
            }
        }
    }

    /**
     * 校验引用基础资料受控情况
     *
     * @param importLog
     * @param billData
     * @param baseDataContainer
     * @param basedata
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, JSONObject basedata) {
        // 基础资料实体编号
        String entityNumber = basedata.getString("$basedataentity");
        // 使用组织id
        Long orgId = basedata.getLong("$useOrgId");
        // The permitted ids for the referenced entity are looked up by use org; when that yields
        // null the lookup is repeated with the current user id in the org argument, and when that
        // is null too the value is accepted without a check. Example: permitted ids [11, 12] and
        // bdId 13 give error 7, while bdId 12 passes.
        Long bdId = basedata.getLong("id");
        // 使用组织id为空时记录日志
        if (null == orgId) {
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),useOrgId is null,basedata:{}", basedata);
        }
        // 在线设置的受数据控制字段的有权限的基础资料值
        List<Long> controlledBDPermIds = baseDataContainer.getControlledBDPermTable(entityNumber, orgId);
        LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),entityNumber:{},useOrgId:{},bdId:{}", entityNumber, orgId, bdId);
        if (null == controlledBDPermIds) {
            // 如果单据查询不到使用组织id权限时，则取当前用户默认权限数据
            controlledBDPermIds = baseDataContainer.getControlledBDPermTable(entityNumber, RequestContext.get().getCurrUserId());
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),currUserId:{}", RequestContext.get().getCurrUserId());
        }
        if (null != controlledBDPermIds && !controlledBDPermIds.contains(bdId)) {
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),controlledBDPermIds:{}", controlledBDPermIds);
            // 该字段的基础资料F7值无权限
            // 获取单元格位置
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"), billData.getMainEntityId());
            // 字段配置
            Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
            // Template config and main property names are keyed by the entity that owns the field
            // ($basedataBelongEntity), while the cell index and cell name use the bill's main
            // entity id; the error row is the value's own $excelIndex, and the where-key reads the
            // owning entity's JSON from getData().
            String fieldKey = basedata.getString("$basedataFieldKey");
            String entityNum = basedata.getString("$basedataBelongEntity");
            DynamicObject fieldDy = tplFieldConfig.get(entityNum).get(ImportUtil.getLevelOneKey(fieldKey));
            String baseDataFormat = fieldDy.getString("imptattr");
            // 实体字段
            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
            Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNum).get(ImportUtil.getLevelOneKey(fieldKey));
            // 不在有权限的受控基础资料范围内
            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), basedata.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex, billData.getMainEntityId()), getPutWhereKey(basedata, baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(entityNum), getExtF7UniqueVal(entityNum, ImportUtil.getLevelOneKey(fieldKey)))
            );
        }
    }

    /**
     * 获取该字段的扩展F7的查询唯一性
     *
     * @param mainEntityNum
     * @param fieldNum
     * @return
     */
    private String[] getExtF7UniqueVal(String mainEntityNum, String fieldNum) {
        // Returns null when no uniqueness map exists or the entity has no entry; otherwise it
        // splits the configured comma-separated field list, so "number,name" gives [number, name],
        // and StringUtils.split yields null for a null value and drops empty tokens.
        Map<String, Map<String, String>> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(mainEntityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return StringUtils.split(entityMap.get(fieldNum), ",");
            }
        }
        return null;
    }
}
