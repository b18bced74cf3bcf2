/*
 * Supplies the permission filters, data-scope filters and row error messages that import
 * validation uses. Most methods call a remote platform service (through DispatchServiceHelper or
 * HRMServiceHelper), pass the current user id from RequestContext, and cast the result to QFilter,
 * BOSExpression or FieldControlRules. getF7BdQFilter is the largest path: it joins enable and
 * status, current-version, data-init, organization or field data rules, and the use-organization
 * scope from getF7UseOrgCtrl into one filter for a base-data field. getBizAppId resolves the
 * application id that getDataRule and getPermMainBUQFilter send to the permission services. Every
 * method is static, and the only shared state is the logger.
 */
package kd.hr.impt.core.validate.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据校验服务帮助类
 */
public class DataValidateServiceHelper {

    /**
     * Shared logger. Only getF7BdQFilter writes to it, and only when the base-data type is under
     * data-scope control.
     */
    private static Log log = LogFactory.getLog(DataValidateServiceHelper.class);

    /**
     * Templet 引入=47156aff000000ac
     * Templet 更新=4715a0df000000ac
     * Templet 删除=4715e1f1000000ac
     *
     * @param importType 导入类型
     * @return 权限标识
     */
    public static String getPermissionStatus(String importType) {
        // Matching is case-sensitive, so "Update", "new" or "" all fall to the default identifier.
        // A null importType throws NullPointerException, because Java throws on a switch over a
        // null String.
        switch (importType) {
            case "update":
                return "4715a0df000000ac";
            case "delete":
                return "4715e1f1000000ac";
            default:
                // 默认引入的操作
                return "47156aff000000ac";
        }
    }

    /**
     * 获得行权限过滤脚本
     *
     * @param permissionStatus 权限标识
     * @param entityFormId     单据标识
     * @param appId            业务模型
     * @return 过滤脚本
     */
    public static BOSExpression getDataRuleScript(String permissionStatus, String entityFormId, String appId) {
        // The remote method is matched by position, so the array order must stay user id, appId,
        // entityFormId, permissionStatus and then an empty map. The String result is wrapped in a
        // BOSExpression without any check.
        return new BOSExpression((String) DispatchServiceHelper
                .invokeBOSService("bos", "PermissionService", "getDataRuleScript",
                        new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId, permissionStatus, Maps.newHashMap()}));
    }

    /**
     * 获得基础资料属性的行权限过滤条件
     *
     * @return 返回构造的QFilter，如果未获取到则返回null
     */
    public static QFilter getDataRuleForBdProp(String entityFormId, String appId, String propKey, String permItemId) {
        // The argument order differs from getDataRuleScript: appId comes before entityFormId, then
        // propKey and permItemId, and the trailing slot is always null. getF7UseOrgCtrl calls this
        // with the organization property key to find the organizations the user may use.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService", "getDataRuleForBdProp",
                new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId, propKey, permItemId, null});
    }

    /**
     * 获取单基础的数据范围过滤条件
     *
     * @param baseDataEntityNumber 基础资料实体数值
     * @param useOrgId             使用组织Id
     * @return 过滤条件
     */
    public static QFilter getBaseDataQFilter(String baseDataEntityNumber, Long useOrgId) {
        // Single-organization form of the base-data scope lookup. The remote overload is chosen by
        // the two-element argument list.
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos",
                "IBaseDataService", "getBaseDataFilter", new Object[]{baseDataEntityNumber, useOrgId});
    }

    /**
     * 获取基础资料数据范围 接口
     */
    public static QFilter getBaseDataQFilter(String baseDataEntityNumber, List<Long> orgID, boolean isRemoveDup) {
        // List form of the same remote call, with a third flag for removing duplicates.
        // getF7UseOrgCtrl passes true, together with the organization ids it read from bos_org.
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService",
                "getBaseDataFilter", new Object[]{baseDataEntityNumber, orgID, isRemoveDup});
    }

    /**
     * 获取字段权限设置
     *
     * @param appId        appId
     * @param entityFormId 实体formId
     * @return 字段权限
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getFieldControlRules(String appId, String entityFormId) {
        // Reads the field control rules of the current user for the given app and entity.
        FieldControlRules fieldControlRules = (FieldControlRules) DispatchServiceHelper
                .invokeBOSService("bos", "PermissionService", "getFieldControlRules",
                        new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId});
        // Returns null instead of an empty set when the service returns nothing or an empty rule
        // list, so callers must check for null.
        if (Objects.nonNull(fieldControlRules) && fieldControlRules.getFieldControlRuleDtos().size() > 0) {
            List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
            Set<String> nonFieldPermSet = Sets.newHashSetWithExpectedSize(fieldControlRuleDtos.size());
            // Merges the cannot-read and cannot-write fields of every rule into one set, so
            // duplicates collapse. A field that one rule makes unreadable and another makes
            // unwritable appears once. The expected size is the rule count, which only sizes the
            // set.
            fieldControlRuleDtos.forEach(fieldControlRuleDto -> {
                FieldControlRule fieldControlRule = fieldControlRuleDto.getFieldControlRule();
                nonFieldPermSet.addAll(fieldControlRule.getCanNotReadFields());
                nonFieldPermSet.addAll(fieldControlRule.getCanNotWriteFields());
            });
            return nonFieldPermSet;
        }
        return null;
    }

    /**
     * 错误日志,不包含基础资料错误
     */
    public static void writeRowErrorLog(int type, ImportLog importLog, String sheetName, int startIndex, int endIndex,
                                        int errorIndex, Object... params) {
        // Zero means no specific error row, so the message is logged at startIndex. For example,
        // startIndex 5, endIndex 7 and errorIndex 0 log at row 5.
        if (errorIndex == 0) {
            errorIndex = startIndex;
        }
        // An unknown type leaves this empty, and a row log with empty text is still written below.
        String errorInfo = "";
        switch (type) {
            // The params fill %1$s, %2$s and so on by position, usually as column number, field
            // caption and cell value. For example, type 0 with params (3, "Name") reports that the
            // required field "Name" in column 3 has no data.
            case 0:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("第%1$s列的必录字段“%2$s”无数据，请维护数据后上传。",
                                        "DataValidateServiceHelper_0",
                                        "hrmp-hies-import"), params);
                break;
            case 1:
                errorInfo =
                        String.format(ResManager.loadKDString("第%1$s列字段，%2$s。", "DataValidateServiceHelper_1",
                                "hrmp-hies-import"), params);
                break;
            case 2:
                errorInfo =
                        String.format(
                                ResManager.loadKDString(
                                        "第%1$s列的字段“%2$s”维护的数据“%3$s”邮箱格式有误，请维护正确的格式。",
                                        "DataValidateServiceHelper_2",
                                        "hrmp-hies-import"), params);
                break;
            case 3:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”格式有误，请维护正确的格式。",
                                        "DataValidateServiceHelper_3",
                                        "hrmp-hies-import"), params);
                break;
            case 4:
                errorInfo =
                        String.format(ResManager
                                .loadKDString("无第%1$s列字段“%2$s”的引入权限，如需继续引入，请联系系统管理员。",
                                        "DataValidateServiceHelper_4", "hrmp-hies-import"), params);
                break;
            case 5:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”未在系统中匹配到，请检查数据。",
                                        "DataValidateServiceHelper_5",
                                        "hrmp-hies-import"), params);
                break;
            case 6:
                errorInfo =
                        String.format(
                                ResManager.loadKDString(
                                        "第%1$s列字段“%2$s”维护的数据“%3$s”在系统中匹配到多条数据，请检查数据。",
                                        "DataValidateServiceHelper_6",
                                        "hrmp-hies-import"), params);
                break;
            case 7:
                errorInfo =
                        String.format(
                                ResManager.loadKDString(
                                        "无第%1$s列字段“%2$s”维护的数据“%3$s”的引入权限，如需继续引入，请联系系统管理员。",
                                        "DataValidateServiceHelper_7",
                                        "hrmp-hies-import"), params);
                break;
            // Types 8, 9, 10, 11 and 20 are whole-row messages loaded without String.format, so
            // any params passed in are ignored.
            case 8:
                errorInfo =
                        ResManager.loadKDString("该行在系统中未匹配到数据，无法更新，请检查数据。",
                                "DataValidateServiceHelper_8",
                                "hrmp-hies-import");
                break;
            case 9:
                errorInfo =
                        ResManager.loadKDString("该行在系统中匹配到多条数据，无法更新，请检查数据。",
                                "DataValidateServiceHelper_9",
                                "hrmp-hies-import");
                break;
            case 10:
                errorInfo =
                        ResManager.loadKDString("无该行数据的删除权限，如需继续删除，请联系系统管理员。",
                                "DataValidateServiceHelper_10",
                                "hrmp-hies-import");
                break;
            case 11:
                errorInfo =
                        ResManager.loadKDString("无该行数据的引入权限，如需继续引入，请联系系统管理员。",
                                "DataValidateServiceHelper_11",
                                "hrmp-hies-import");
                break;
            case 12:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("已填写开始日期，则第%1$s列字段“%2$s”为必录，请检查数据。",
                                        "DataValidateServiceHelper_12",
                                        "hrmp-hies-import"), params);
                break;
            case 13:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("已填写结束日期，则第%1$s列字段“%2$s”为必录，请检查数据。",
                                        "DataValidateServiceHelper_13",
                                        "hrmp-hies-import"), params);
                break;
            case 14:
                errorInfo =
                        String.format(ResManager
                                .loadKDString("第%1$s列开始日期不能大于第%2$s列结束日期，请检查数据。",
                                        "DataValidateServiceHelper_14", "hrmp-hies-import"), params);
                break;

            case 15:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("已填写开始时间，则第%1$s列字段“%2$s”为必录，请检查数据。",
                                        "DataValidateServiceHelper_15",
                                        "hrmp-hies-import"), params);
                break;
            case 16:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("已填写结束时间，则第%1$s列字段“%2$s”为必录，请检查数据。",
                                        "DataValidateServiceHelper_16",
                                        "hrmp-hies-import"), params);
                break;
            case 17:
                errorInfo =
                        String.format(ResManager
                                .loadKDString("第%1$s列开始时间不能大于第%2$s列结束时间，请检查数据。",
                                        "DataValidateServiceHelper_17", "hrmp-hies-import"), params);
                break;
            // Types 18 and 19 go through String.format, but their text has no placeholders, so the
            // params are unused.
            case 18:
                errorInfo =
                        String.format(ResManager.loadKDString("该行在系统中未匹配到数据，无法删除，请检查数据。",
                                "DataValidateServiceHelper_18",
                                "hrmp-hies-import"), params);
                break;
            case 19:
                errorInfo =
                        String.format(ResManager.loadKDString("该行在系统中匹配到多条数据，无法删除，请检查数据。",
                                "DataValidateServiceHelper_19",
                                "hrmp-hies-import"), params);
                break;
            case 20:
                errorInfo =
                        ResManager.loadKDString("该行分录在系统中未匹配到数据，无法更新，请检查数据。",
                                "DataValidateServiceHelper_20",
                                "hrmp-hies-import");
                break;
            case 21:
                // Type 21 expects four params, the fourth being the length limit. Types 25 and 28
                // follow the same pattern, with type 28 taking a fifth param for the decimal digit
                // count.
                errorInfo =
                        String.format(
                                ResManager.loadKDString(
                                        "第%1$s列的字段“%2$s”维护的数据“%3$s”输入长度超过限定范围%4$s，请检查数据。",
                                        "DataValidateServiceHelper_21",
                                        "hrmp-hies-import"), params);
                break;
            case 22:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”填写错误，请检查数据。",
                                        "DataValidateServiceHelper_22",
                                        "hrmp-hies-import"), params);
                break;
            case 23:
                errorInfo =
                        String.format(ResManager
                                .loadKDString("仅当更新分录数据才需填写%1$s列“%2$s”字段。",
                                        "DataValidateServiceHelper_23", "hrmp-hies-import"), params);
                break;
            case 24:
                errorInfo =
                        String.format(
                                ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据没有引入权限，请检查数据。",
                                        "DataValidateServiceHelper_24",
                                        "hrmp-hies-import"), params);
                break;
            case 25:
                errorInfo =
                        String.format(
                                ResManager.loadKDString(
                                        "第%1$s列字段“%2$s”维护的数据“%3$s”超出数值范围%4$s，请检查数据。",
                                        "DataValidateServiceHelper_25",
                                        "hrmp-hies-import"), params);
                break;
            case 26:
                errorInfo =
                        String.format(ResManager
                                .loadKDString("第%1$s列字段“%2$s”维护的组织“%3$s”,与系统中不一致，请检查数据。",
                                        "DataValidateServiceHelper_26", "hrmp-hies-import"), params);
                break;
            // Type 27 has no column number: %1$s is the template's default field and %2$s is its
            // configured value.
            case 27:
                errorInfo =
                        String.format(ResManager.loadKDString(
                                "该模板配置了默认字段“%1$s”的值为“%2$s”，不在你的导入权限范围内，请检查模板配置的默认值范围。",
                                "DataValidateServiceHelper_27",
                                "hrmp-hies-import"), params);
                break;
            case 28:
                errorInfo =
                        String.format(
                                ResManager.loadKDString(
                                        "第%1$s列字段“%2$s”维护的数据“%3$s”超出了系统规定的精度范围：整数%4$s位，小数%5$s位，请检查数据。",
                                        "DataValidateServiceHelper_28",
                                        "hrmp-hies-import"), params);
                break;
            case 29:
                errorInfo =
                        String.format(ResManager.loadKDString("第%1$s列上级内码不存在，请检查数据。",
                                "DataValidateServiceHelper_29", "hrmp-hies-import"), params);
                break;
            case 30:
                errorInfo =
                        String.format(ResManager
                                .loadKDString("第%1$s列字段“%2$s”无数据，请维护数据后上传。",
                                        "DataValidateServiceHelper_30", "hrmp-hies-import"), params);
                break;
            case 31:
                // Type 31 takes only the entry id.
                errorInfo =
                        String.format(ResManager.loadKDString("该行分录内码“%1$s”在系统中已存在，请检查数据。",
                                "DataValidateServiceHelper_31", "hrmp-hies-import"), params);
                break;
            case 32:
                // Type 32 takes the entry id first and then the row number it duplicates.
                errorInfo =
                        String.format(ResManager.loadKDString("该行分录内码“%1$s”与第%2$s行重复，请检查数据。",
                                "DataValidateServiceHelper_32", "hrmp-hies-import"), params);
                break;
            default:
                break;
        }
        // Exactly one row log is written per call, using the errorIndex after the zero
        // substitution above.
        importLog.writeRowLog(sheetName, startIndex, endIndex, errorIndex, errorInfo);
    }

    /**
     * 从权限平台获取行权限的过滤条件集合
     *
     * @param entityNumber 实体编码
     * @param permItemId   权限标识
     * @param customParam  自定义参数
     * @return 返回构造的QFilter，如果未获取到则返回null
     */
    public static QFilter getDataRule(String entityNumber, String permItemId,
                                      Map<String, Object> customParam) {
        // getBizAppId runs first to resolve the app id, which reads runtime metadata on every
        // call. The argument order is user, app, entity, permission item and custom params.
        return (QFilter) HRMServiceHelper
                .invokeHRMPService("hrcs",
                        "IHRCSDataPermissionService", "getDataRule", new Object[]{
                                RequestContext.get().getCurrUserId(), getBizAppId(entityNumber), entityNumber,
                                permItemId, customParam});
    }

    /**
     * 根据基础资料实体，获取基于主业务组织过滤的QFilter
     *
     * @param entityNumber 实体编码
     * @return 主业务组织QFilter
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter getPermMainBUQFilter(String entityNumber) {
        // 判断某数据实体是否支持数据范围管控
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // Entities outside data-scope control get null, which callers treat as no restriction.
        if (!isBaseDataCtrl) {
            return null;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // 存在主业务组织属性才做过滤，否则返回null
        if (StringUtils.isBlank(entityType.getMainOrg())) {
            return null;
        }
        // The app id, the organization view scheme and a fixed permission item id together decide
        // which organizations the current user may use.
        String appId = DataValidateServiceHelper.getBizAppId(entityNumber);
        // 获取组织视图
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityNumber);
        // 获取当前登录人有权限的组织
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                orgViewType, appId, entityNumber, "47150e89000000ac");
        // 有所有组织权限，则不做控制
        if (result.hasAllOrgPerm()) {
            return null;
        }
        // Limits the entity's main organization field to the organization ids the user has
        // permission for.
        return new QFilter(entityType.getMainOrg(), "in", result.getHasPermOrgs());
    }

    /**
     * 获取第一个匹配到的appId，优先取权限维度的发布应用，其次取表单的bizappid
     */
    public static String getBizAppId(String entityNumber) {
        // Resolution happens in order, and each step runs only while the id is still empty: first
        // the first published app of the permission dimension, then the form's bizappid, then the
        // form's unit relation. For example, publishApps ["abc","def"] becomes abc,def after
        // brackets and quotes are stripped, and split gives "abc".
        String bizAppIdStr = "";
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        if (Objects.nonNull(permissionDimension) && HRStringUtils.isNotEmpty(permissionDimension.getPublishApps())) {

            String appString = permissionDimension.getPublishApps().replace("[", "").replace("]", "").replace("\"", "");
            bizAppIdStr = appString.split(",")[0];
        }
        // 不存在或获取失败，用表单信息获取
        if (HRStringUtils.isEmpty(bizAppIdStr)) {
            // Falls back to the cached bos_formmeta row whose number equals the entity number.
            QFilter[] filterArray = {new QFilter("number", "=", entityNumber)};
            DynamicObject formDynamic =
                    BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,bizappid", filterArray);
            if (Objects.nonNull(formDynamic)) {
                String formId = formDynamic.getString("id");
                bizAppIdStr = formDynamic.getString("bizappid");
                if (HRStringUtils.isEmpty(bizAppIdStr)) {
                    // When the form carries no bizappid, the bizapp is read from the form's
                    // development-portal unit relation.
                    bizAppIdStr = DataValidateServiceHelper.getAppIdByFormId(formId);
                }
            }
        }
        // The resolved id is looked up in bos_devportal_bizapp and replaced by its masterid when
        // that is non-empty, so the returned id is the master record's id when one is set.
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "type," +
                "masterid", new QFilter[]{new QFilter("id", "=", bizAppIdStr)});
        String masterId = appObj.getString("masterid");
        if (StringUtils.isNotEmpty(masterId)) {
            bizAppIdStr = masterId;
        }
        return bizAppIdStr;
    }

    /**
     * 获取数据维度字段
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getDataDimensionField(String entityNumber) {
        // Reads the runtime entity metadata by number and returns the data dimension field of its
        // permission dimension, or null when the entity has none. In getF7BdQFilter a null result
        // never equals a field name.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        if (Objects.nonNull(permissionDimension)) {
            return permissionDimension.getDataDimensionField();
        }
        return null;
    }

    /**
     * 根据表单ID获取该表单所属业务应用标识
     */
    @ExcludeFromJacocoGeneratedReport
    private static String getAppIdByFormId(String formId) {
        // Finds the development-portal unit relation for the form and returns its bizapp value.
        QFilter[] filters = new QFilter[]{new QFilter("form", "=", formId)};
        DynamicObject unitRelForm =
                QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", filters);
        return unitRelForm.getString("bizapp");
    }

    /**
     * Builds the lookup filter for one base-data field during import validation. The conditions
     * are added in order: enable and status, current version, data-init, the organization or field
     * data rule, and finally the use-organization scope. Precondition: field must be an
     * IBasedataField, because it is cast without a check.
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter getF7BdQFilter(String entityId, String appId, IDataEntityProperty field,
                                         HasPermOrgResult hasPermOrg, Map<String, Object> bdMainProp, boolean useDisableData) {
        // Starts from an always-true condition, so the later and() calls have a base even when the
        // base data has no enable property.
        QFilter filter = new QFilter("1", "=", 1);
        // 禁用的不显示，除非允许使用禁用数据
        String enableProp = (String) bdMainProp.getOrDefault("enable", null);
        String statusProp = (String) bdMainProp.get("status");
        if (StringUtils.isNotEmpty(enableProp)) {
            // When an enable property exists, the always-true base is replaced. Enabled rows (1)
            // are kept, and disabled rows (0) are also allowed when useDisableData is true.
            filter = new QFilter(enableProp, "=", "1");
            if (useDisableData) {
                filter.or(new QFilter(enableProp, "=", "0"));
            }
        }
        if (StringUtils.isNotEmpty(statusProp)) {
            // When a status property exists, only rows in status "C" pass.
            filter.and(new QFilter(statusProp, "=", "C"));
        }
        String baseEntityId = ((IBasedataField) field).getComplexType().getName();
        // 引入校验使用当前版本数据
        boolean hasHis = ImportServiceHelper.hasHis(baseEntityId);
        // For base data that keeps history, only the current version row can match, so older
        // versions are not reported as duplicates.
        if (hasHis) {
            filter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        QFilter dataInitQFilter = MethodUtil.getDataInitQFilter(baseEntityId);
        if (dataInitQFilter != null) {
            filter.and(dataInitQFilter);
        }

        // With permission on all organizations, the user's list is replaced by the organizations
        // the importing entity has permission for.
        List<Long> entityHasPermOrgIds = hasPermOrg.getHasPermOrgs();
        // 有所有组织权限，则取实体有权限的组织
        if (hasPermOrg.hasAllOrgPerm()) {
            entityHasPermOrgIds = ImportServiceHelper.getEntityHasPermOrgId(entityId);
        }
        String dataDimensionField = DataValidateServiceHelper.getDataDimensionField(entityId);
        // 控制主业务组织
        if (field instanceof MainOrgProp || field.getName().equals(dataDimensionField)) {
            QFilter mainOrgQfilter = ImportServiceHelper.getMainOrgQfilter(entityHasPermOrgIds);
            filter.and(mainOrgQfilter);
        } else {
            // 根据基础资料属性过滤主实体数据范围，再作为基础资料的过滤条件
            QFilter bdPermQfilter = ImportServiceHelper.getDataRuleForBdProp(entityId, appId,
                    "47150e89000000ac", field);
            if (Objects.nonNull(bdPermQfilter)) {
                filter.and(bdPermQfilter);
            }
        }
        // The use-organization scope is added only for base-data types under data-scope control,
        // and only when getF7UseOrgCtrl returns a filter.
        if (BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId)) {
            log.info("getF7BdQFilter_checkBaseDataCtrl_baseEntityId:{}", baseEntityId);
            QFilter orgFilter = DataValidateServiceHelper.getF7UseOrgCtrl(entityId, appId, baseEntityId, field);
            if (Objects.nonNull(orgFilter)) {
                filter.and(orgFilter);
            }
        }
        // Logs the combined filter, labelled with the base-data entity id, before returning it.
        MethodUtil.printQfilters(new QFilter[]{filter}, "getF7BdQFilter_" + baseEntityId + "_filter");
        return filter;
    }

    /**
     * Works out which organizations the field's values may come from. It uses the field's own
     * organization property, or failing that the entity's main organization. It returns null when
     * neither exists, or when the field is itself that organization field, since an organization
     * would otherwise be scoped by itself.
     */
    private static QFilter getF7UseOrgCtrl(String entityId, String appId, String baseEntityId,
                                           IDataEntityProperty field) {
        String useOrgFieldKey = ((IBasedataField) field).getOrgProp();
        if (StringUtils.isBlank(useOrgFieldKey)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
            useOrgFieldKey = entityType.getMainOrg();
        }
        if (StringUtils.isEmpty(useOrgFieldKey) || field.getName().equals(useOrgFieldKey)) {
            return null;
        }
        // Without a data rule on the organization property there is no scope to apply, and null is
        // returned.
        QFilter dataRuleForBdProp = DataValidateServiceHelper.getDataRuleForBdProp(entityId, appId, useOrgFieldKey,
                "47150e89000000ac");
        if (Objects.nonNull(dataRuleForBdProp)) {
            // 按组织属性的数据规则取有权限的组织，再取这些组织下基础资料的数据范围
            DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet("DataValidateServiceHelper" + ".getF7UseOrgCtrl", "id",
                    new QFilter[]{dataRuleForBdProp});
            // Collects the ids of every bos_org row that passes the data rule. These are then
            // turned into the base-data scope filter with duplicate removal on.
            List<Long> orgID = new LinkedList<>();
            try {
                while (dataSet.hasNext()) {
                    orgID.add(dataSet.next().getLong(0));
                }
            } finally {
                // Closing in finally releases the DataSet even when reading a row fails.
                dataSet.close();
            }
            QFilter qFilter = getBaseDataQFilter(baseEntityId, orgID, true);
            MethodUtil.printQfilters(new QFilter[]{qFilter}, "getF7UseOrgCtrl_" + baseEntityId + "_filter");
            return qFilter;
        }
        return null;
    }

    /**
     * For each variable name, a case-insensitive match with the entry key copies the entry value.
     * A dotted name matches on its part before the first dot and takes the part after it from the
     * entry value, which must be a JSONObject. For example, vars {"org.number"} with entry ("ORG",
     * {"number":"001"}) puts "org.number" -> "001". The split limit of 2 keeps "a.b.c" as "a" plus
     * "b.c".
     */
    public static void containsKey(Set<String> vars, Map<String, Object> varValues,
                                   Map.Entry<String, Object> entry) {
        vars.forEach(tempKey -> {
            if (tempKey.equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, entry.getValue());
            } else if (tempKey.contains(".")
                    && tempKey.split("\\.", 2)[0].equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, ((JSONObject) entry.getValue())
                        .get(tempKey.split("\\.", 2)[1]));
            }
        });
    }

    /**
     * The format "number_name", compared ignoring case, leaves the key unchanged. Any other format
     * is looked up in bdFieldMainPropName: a PKFieldProp value appends "id", and a String value is
     * appended as the property name. For example, ("org", "number", {number -> "number"}) gives
     * "org.number".
     */
    public static String getFieldKey(String fieldKey, String baseDataFormat,
                                     Map<String, Object> bdFieldMainPropName) {
        if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            String keytmp;
            if (val instanceof PKFieldProp) {
                keytmp = "id";
            } else {
                keytmp = (String) val;
            }
            fieldKey = fieldKey.concat(".").concat(keytmp);
        }

        return fieldKey;
    }
}
