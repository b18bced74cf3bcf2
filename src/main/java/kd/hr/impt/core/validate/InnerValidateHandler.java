/*
 * Provides the shared groundwork for built-in import validators: an enable flag, the validation
 * parameters they read, composite lookup keys for matching base data, the mapping of entity field
 * keys to Excel column coordinates and column names, and the cached list of organizations the
 * current user may access for an entity. The DynamicObject overload of getPutWhereKey gathers the
 * number and name values into a JSONObject and passes it to the JSONObject overload, which asks
 * ImportServiceHelper for the key. getCellIndex, getCellName and subclass checks all read from the
 * parameters given through setCustomParams. validate does nothing here, and subclasses supply the
 * real check.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
* @desc     内置的校验处理器类，这里实现内置校验所必备的方法
*/
class InnerValidateHandler extends AbstractValidateHandler{

    private static final Log LOGGER = LogFactory.getLog(InnerValidateHandler.class);
    // 是否启用内置的数据字段校验，默认启用
    protected boolean isEnable = true;
    /**
     * Must be set through setCustomParams before getCellIndex, getCellName or a subclass validate
     * runs, because they read it without a null check.
     */
    private DataValidateParams customParams;

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setCustomParams(DataValidateParams customParams) {
        this.customParams = customParams;
    }

    public DataValidateParams getDataValidateParams() {
        return customParams;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Deliberately empty; each concrete validator overrides it with its own check.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

    }

    /**
     * 将本身字段变量和动态对象中数据转在一起为数组结构，以复合作为key，用于数据库查询的批量数据
     */
    protected Object getPutWhereKey(DynamicObject dynamicObject, String customKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName, String[] extF7UniqueVal) {
        // The map turns the logical "number" and "name" attributes into the base data's real
        // property names; when either is missing, that part of the key is left out.
        String realNumber = (String) bdFieldMainPropName.get("number");
        String realName = (String) bdFieldMainPropName.get("name");
        // 构建一个JSONObject用于获取wherekey，以匹配指定类型的where条件
        JSONObject jsonObject = new JSONObject();
        if (StringUtils.isNotEmpty(realNumber)) {
            // The value is read from the property customKey + realNumber and stored under
            // realNumber alone, so the helper sees the same keys it would see for plain bill JSON.
            jsonObject.put(realNumber, dynamicObject.get(customKey.concat(realNumber)));
        }
        if (StringUtils.isNotEmpty(realName)) {
            jsonObject.put(realName, dynamicObject.get(customKey.concat(realName)));
        }
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            // For the number_name format the JSON also carries a "$bdSplit" entry of "##", which
            // ImportServiceHelper receives with the other values.
            jsonObject.put("$bdSplit", "##");
        }
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("id", dynamicObject.get("id"));
        }
        // billJson is passed as null, so the overload appends nothing itself; the extended unique
        // values are instead appended just below from the dynamic object.
        Object putWhereKey = getPutWhereKey(jsonObject, baseDataFormat, bdFieldMainPropName, null, extF7UniqueVal);
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)) {
            // 追加扩展唯一字段的值
            for (String ext : extF7UniqueVal) {
                // Each extra value is joined with a comma, e.g. a helper key "K" with extension
                // values "A" and "B" becomes "K,A,B"; the key becomes a String from here on.
                putWhereKey = putWhereKey + "," + dynamicObject.getString(ext);
            }
        }
        LOGGER.info("InnerValidateHandler.getPutWhereKey()_customKey:{},baseDataFormat:{},bdFieldMainPropName:{},putWhereKey:{}",
                customKey, baseDataFormat, bdFieldMainPropName, putWhereKey);
        return putWhereKey;
    }

    /**
     * Appends the extension values only when both extF7UniqueVal and billJson are non-empty;
     * otherwise the helper's key is returned unchanged and keeps its own type.
     */
    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName, JSONObject billJson, String[] extF7UniqueVal) {
        StringBuilder builder = new StringBuilder();
        if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(billJson)) {
            // 追加扩展唯一字段的值
            for (String ext : extF7UniqueVal) {
                builder.append(",").append(billJson.getString(ext));
            }
        }
        String bui = builder.toString();
        Object key = ImportServiceHelper.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
        if (StringUtils.isNotEmpty(bui)) {
            // Joining a string turns the key into a String, e.g. "K" + ",A" gives "K,A".
            key = key + bui;
        }
        return key;
    }

    /**
     * 通过字段Key，获取关联实体对应的Excel列坐标。
     *
     * @param fieldKey 实体属性字段key
     * @return 字段key对应的Excel列坐标
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getCellIndex(String fieldKey, String mainEntityId) {
        // Tries a direct lookup first, then falls back on the field's template configuration. The
        // fallback tries fieldKey + "." + the import attribute, e.g. "org.number", and if that
        // column does not exist it uses fieldKey + "." + the current language.
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        Map<String, String> cellIndexOfEntities = getDataValidateParams().getCellIndexOfEntities(mainEntityId);
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        try {
            // 获取通过fieldKey查找自定义配置，通过一级字段KEY查找，IAdminGroup.lv2 --> IAdminGroup
            if (StringUtils.isBlank(cellIndex)) {
                DynamicObject fieldDy = tplFieldConfig.get(mainEntityId).get(ImportUtil.getLevelOneKey(fieldKey));
                String dbFormat = fieldDy.getString("imptattr");
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(mainEntityId).get(fieldKey);
                if (bdFieldMainPropName != null) {
                    // The import attribute is renamed through the base data's main-property map
                    // when the map has it, e.g. "number" becomes the real number property name.
                    dbFormat = (String) bdFieldMainPropName.getOrDefault(dbFormat, dbFormat);
                }
                fieldKey = cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) == null ? fieldKey.concat(".").concat(Lang.get().toString()) : fieldKey.concat(".").concat(dbFormat);
                cellIndex = cellIndexOfEntities.get(fieldKey);
            }
        } catch (NullPointerException e) {
            // Any missing map entry or template configuration in the fallback throws here; it is
            // logged and the method goes on with whatever the direct lookup found.
            LOGGER.info("AbstractValidateHandler.getCellIndex()_,fieldKey:{},cellIndexOfEntities:{},mainEntityId:{}", fieldKey, cellIndexOfEntities, mainEntityId);
            // 空指针异常忽略处理
            LOGGER.error(e);
        }
        // An empty result is logged but still returned, so callers may pass a null coordinate on
        // to getCellName and to the error log.
        if (StringUtils.isEmpty(cellIndex)) {
            LOGGER.error("getCellIndex\u65b9\u6cd5\u8fd4\u56denull\u503c\u3002fieldKey=" + fieldKey);
            LOGGER.info("AbstractValidateHandler.getCellIndex(),cellIndexOfEntities:{},mainEntityId:{}", cellIndexOfEntities, mainEntityId);
        }
        return cellIndex;
    }

    /**
     * 通过单元格坐标，获取单元格的列名。单元格的坐标但必须是excel中更显示的字符坐标
     *
     * @param fieldCellIndex 单元坐标
     * @return 单元格列名
     */
    protected String getCellName(String fieldCellIndex, String mainEntityId) {
        // Returns null when no column name is registered for the coordinate.
        Map<String, String> cellNameIndexOfEntities = getDataValidateParams().getCellNameIndexOfEntities(mainEntityId);
        // 返回
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }

    /**
     * Results are cached per entity number in the container, so the permission service is queried
     * at most once per entity while that container is in use. The list is either a single marker
     * value or the permitted organization IDs.
     */
    protected List<Long> getPermMainBU(BaseDataContainer baseDataContainer, MainEntityType entityType, String entityNumber) {
        List<Long> permBU = baseDataContainer.getPermBU(entityNumber);
        // A null from the cache means no entry yet; a cached list is returned as-is.
        if (permBU == null) {

            if (StringUtils.isBlank(entityType.getMainOrg())) {
                // Entities without a main organization get the single-element list [-2], the same
                // list that full organization permission yields below.
                permBU = Collections.singletonList(-2L);
            } else {
                // 获取权限方案
                String appId = DataValidateServiceHelper.getBizAppId(entityNumber);
                String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityNumber);
                LOGGER.info("ControlledBaseDataValidator--getPermOrg(),orgViewType:{},appId2:{},entityNumber:{}", orgViewType, appId, entityNumber);
                // Queries the organizations the current request user may access under the entity's
                // organization view scheme and business app.
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                        RequestContext.get().getCurrUserId(), orgViewType, appId, entityNumber, "47150e89000000ac");
                LOGGER.info("ControlledBaseDataValidator--getPermOrg(),hasAllOrgPerm:{},hasPermOrgs:{},entityNumber:{}", result.hasAllOrgPerm(), result.getHasPermOrgs(), entityNumber);
                if (result.hasAllOrgPerm()) {
                    // A user with permission on every organization gets [-2] instead of the full
                    // organization list.
                    permBU = Collections.singletonList(-2L);
                } else {
                    // 这里不能简单地使用 isEmpty 方法做空的判定，需要先做一次 null判定
                    permBU = Objects.isNull(result.getHasPermOrgs()) || result.getHasPermOrgs().size() == 0 ? Collections.singletonList(-1L) : result.getHasPermOrgs();
                }

            }
            // 缓存
            baseDataContainer.setPermBU(entityNumber, permBU);
        }
        // The result is one of [-2], [-1] or the permitted organization IDs.
        return permBU;
    }
}
