/*
 * Builds the header descriptors (ExportHeaderWriterFormat) from which an HR Excel import or export
 * template is written. build groups the template's tree-entry rows into an ordered field map per
 * entity. It then calls parse once for the main entity and once for each related entity. parse
 * walks the entity's properties and recurses into entries, deciding for each property whether it
 * becomes columns and which keys, titles, descriptions, input type and dropdown values they get.
 * Basedata fields may also pull reference data through getBaseDataFromDB, which applies permission
 * and condition filters and fires import or export plugin events. The mapParam map is shared
 * across all calls: build writes tmpltype and entityRightAppPkId into it before parse and
 * getBaseDataFromDB read them.
 */
package kd.hr.impt.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * The localized labels below are resolved once, when the instance is created. Field initializers
 * run in declaration order, so defaultFieldNameMap must stay after kdName, kdCode and kdId or it
 * would capture null labels.
 */
public class ExportWriterBuilder {
    public static final String BIZOBJECT = "bizobject";
    private final static String NUMBER = "number";
    private static final Log log = LogFactory.getLog(ExportWriterBuilder.class);
    /**
     * Keys of the result map that getBaseDataFromDB returns and that getSheetBaseData and
     * getTopBaseData read back; renaming one requires changing both sides.
     */
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";
    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";
    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";
    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";
    private static final String BASEDATA_KEY_SELECTFIELDS = "selectFields";
    /**
     * Bill-parameter key holding how many repeated flex column groups a form exports;
     * getFlexPropGroups reads it.
     */
    private static final String FLEX_PROP_GROUPS = "flexpropgroups";
    private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import");
    private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import");
    private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import");
    /**
     * Maps the basedata attribute codes id, name and number to their localized column titles.
     */
    private Map<String, String> defaultFieldNameMap = getDefaultFieldNameMap();

    /**
     * Returns one writer per entity, in the order of entityTypes: the main entity first, then each
     * entity from entityrelation. sysparam supplies importdisable and maxshownum. mapParam is read
     * for source, appId, extParam and userPlugins, and is written with tmpltype and
     * entityRightAppPkId. Throws KDBizException as soon as an entity has no configured field.
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject templateData,
                                                DynamicObject sysparam, // sysparam是否导出禁用数据
                                                Map<String, Object> mapParam) {
        // An entitytype of "MESS" makes every non-main entity's rows start at index 1; see the
        // branch further down.
        String entitytype = templateData.getString("entitytype");
        String mainEntityName = templateData.getString("entity.id");
        // Entity number mapped to its ordered map of field number to template row; this is the
        // fieldSet that parse filters properties against.
        Map<String, Map<String, DynamicObject>> fieldSetMapping = Maps.newHashMapWithExpectedSize(6);
        // Entity number mapped to parent field number mapped to the custom-field rows hanging
        // under that parent.
        Map<String, Map<String, List<DynamicObject>>> cusFieldMap = Maps.newHashMapWithExpectedSize(6);
        // Holds only the entities in which at least one imported row carries a fieldimportdesc;
        // build turns presence into writer.setHasFieldimportdesc.
        Map<String, Boolean> entityHasFieldimportdesc = Maps.newHashMapWithExpectedSize(4);
        Map<String, Map<String, IDataEntityProperty>> acrossProps = null;
        boolean isQueryEntity = false;
        String tmpltype = templateData.getString("tmpltype");
        // Stored so that getBaseDataFromDB, which gets only mapParam, can tell an import template
        // from others when deciding which plugin events to fire.
        mapParam.put("tmpltype", tmpltype);
        // True only for "IMPT" in any case. It selects importable over exportable flags, imptattr
        // over exptattr for basedata, and enables basedata dropdowns and reference sheets.
        boolean isForImport = "IMPT".equalsIgnoreCase(tmpltype);
        String importtype = templateData.getString("importtype");
        List<MainEntityType> entityTypes = new ArrayList<>();
        // The main entity is added first, so its writer is always the first element of the
        // returned list.
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        entityTypes.add(mianEntityType);

        DynamicObjectCollection entityrelation = templateData.getDynamicObjectCollection("entityrelation");
        for (DynamicObject child : entityrelation) {
            MainEntityType childEntityType = EntityMetadataCache.getDataEntityType(child.getString("rentity.id"));
            entityTypes.add(childEntityType);
        }
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        // Rows whose field number ends in ".id", keyed by the id of their parent row.
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two ".id" rows
        // under one parent make build fail.
        Map<Long, DynamicObject> entryIdField = templateEntry.stream().filter(
                        item -> item.getString("fieldnumber").endsWith(".id"))
                .collect(Collectors.toMap(dy -> dy.getLong("pid"), dy -> dy));
        // Same lookup for tree-entry ".pid" rows, keyed by parent row id; dealEntryIdPIdField
        // consumes entries from both maps.
        Map<Long, DynamicObject> treeEntryPidField = templateEntry.stream().filter(
                        item -> item.getString("fieldnumber").endsWith(".pid"))
                .collect(Collectors.toMap(dy -> dy.getLong("pid"), dy -> dy));
        // Groups every template row by its childentity value. groupingBy yields a HashMap, so the
        // order of groups is unspecified, while rows inside a group keep template order.
        Map<String, List<DynamicObject>> roleIdAndParentsList = templateEntry.stream().collect(
                Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));

        // Carries over between groups. It is set by the root row (pid 0) of a group and used as
        // the key for that group's field maps and description flag.
        String entityNumber = "";
        for (Iterator<Map.Entry<String, List<DynamicObject>>> iterator = roleIdAndParentsList.entrySet().iterator();
             iterator.hasNext(); ) {
            // A fresh, insertion-ordered map per group. It is registered in fieldSetMapping only
            // when the group contains a root row; otherwise it is filled and then dropped.
            Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
            Map<String, List<DynamicObject>> cusFieldSet = new LinkedHashMap<>();
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            // An AtomicBoolean so that dealEntryIdPIdField can set the flag through its parameter.
            AtomicBoolean hasFieldimportdesc = new AtomicBoolean(false);
            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");
                long pid = row.getLong("pid");
                // A pid of 0 marks the entity's root row, whose fieldnumber is the entity number.
                // Example: root row "hrpi_person" registers empty maps under "hrpi_person". Rows
                // not marked isimport never reach fieldSet.
                if (pid == 0L || !row.getBoolean("isimport")) {
                    if (pid == 0) {
                        entityNumber = attr;
                        fieldSetMapping.put(entityNumber, fieldSet);
                        cusFieldMap.put(entityNumber, cusFieldSet);
                    }
                    continue;
                }
                // Custom-field rows are filed under their parent row's field number, or under the
                // group key when that number is empty. There is no continue afterwards, so they
                // are also put into fieldSet below.
                if (row.getBoolean("iscusfield")) {
                    // Linear search for the parent row within the same group only; a custom row
                    // whose parent lies in another group is not recorded as custom.
                    Optional<DynamicObject> pidObj = next.getValue().stream().filter(
                            x -> x.getLong("id") == row.getLong("pid")).findFirst();
                    if (pidObj.isPresent()) {
                        String pfieldnumber = pidObj.get().getString("fieldnumber");
                        // An empty parent field number falls back to the childentity group key, so
                        // the list can still be found by entity type name in parse.
                        if (StringUtils.isEmpty(pfieldnumber)) {
                            pfieldnumber = next.getKey();
                        }
                        List<DynamicObject> cusFields = cusFieldSet.computeIfAbsent(pfieldnumber,
                                x -> new LinkedList<DynamicObject>());
                        cusFields.add(row);
                    }
                }
                // Only the first non-empty description per group is recorded, under the current
                // entityNumber.
                if (!hasFieldimportdesc.get() && StringUtils.isNotEmpty(row.getString("fieldimportdesc"))) {
                    hasFieldimportdesc.set(true);
                    entityHasFieldimportdesc.put(entityNumber, Boolean.TRUE);
                }
                // 处理动态对象增加内码，上级内码字段
                dealEntryIdPIdField(importtype, entryIdField, treeEntryPidField, fieldSet, pid, hasFieldimportdesc);
                // Rows are keyed by field number; a later row with the same number replaces the
                // earlier one.
                fieldSet.put(attr, row);
            }
        }

        // 获取平台存储的启用语言信息
        IInteService service = ServiceFactory.getService(IInteService.class);
        // The enabled languages give multilingual text fields one column per language in parse.
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();

        // Filled in the same order as entityTypes.
        List<ExportHeaderWriterFormat> formatlist = new ArrayList<>(10);
        for (MainEntityType entityType : entityTypes) {
            String enitytName = entityType.getName();
            // Field controls of the entity, used by parse to get the display masks for date and
            // time examples.
            Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(enitytName);
            ExportHeaderWriterFormat writer = new ExportHeaderWriterFormat(enitytName,
                    entityType.getDisplayName().toString(), 0);
            writer.setBelongEntityName(enitytName);
            // The main entity starts at row 0. In "MESS" templates the other entities start at row
            // 1; otherwise their row start keeps the writer's own default.
            if (enitytName.equals(mainEntityName)) {
                writer.setMainEntity(true);
                writer.setRowStartIndex(0);
            } else {
                if ("MESS".equals(entitytype)) {
                    writer.setRowStartIndex(1);
                }
            }
            // True only if some imported row of this entity had a description while its rows were
            // grouped.
            writer.setHasFieldimportdesc(entityHasFieldimportdesc.containsKey(enitytName));

            // Resolved per entity, because each form has its own bill parameter.
            int flexGroups = getFlexPropGroups(enitytName);

            // The business app of the entity is stored for getBaseDataFromDB's permission filter.
            String entityRightAppPkId = DataValidateServiceHelper.getBizAppId(enitytName);
            mapParam.put("entityRightAppPkId", entityRightAppPkId);

            boolean isPreView = "preView".equalsIgnoreCase((String) mapParam.get("source"));
            // 非预览时，主实体优先用入参appId取应用
            if (!isPreView && enitytName.equalsIgnoreCase(mainEntityName)) {
                String appid = (String) mapParam.get("appId");
                if (StringUtils.isEmpty(appid)) {
                    mapParam.put("entityRightAppPkId", entityRightAppPkId);
                } else {
                    mapParam.put("entityRightAppPkId", AppMetadataCache.getAppInfo(appid).getId());
                }
            }

            log.info("ExportWriterBuilder_build,enitytName:{},entityRightAppPkId:{}", enitytName, entityRightAppPkId);
            // The organisations the user holds permission for on this entity, passed through parse
            // to the basedata permission filter.
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(enitytName, entityRightAppPkId);

            Map<String, DynamicObject> fieldSet = fieldSetMapping.get(enitytName);
            // An entity without imported fields aborts the whole build; the message names "import"
            // or "export" depending on tmpltype.
            if (fieldSet != null && fieldSet.size() != 0) {
                // 避免生成的sheet名称重复的，做自动编号
                Set<String> f7BDSheetNameSet = new HashSet<>(16);
                parse(enitytName, fieldApMap, sysparam, entityType, fieldSet, writer, multiLangEnabledLang, isForImport,
                        flexGroups, acrossProps, isQueryEntity, mapParam, hasPermOrg, f7BDSheetNameSet, cusFieldMap.get(enitytName));
                // ready receives the key set of the template field map for this entity.
                formatlist.add(
                        writer.ready(fieldSetMapping.getOrDefault(enitytName, new HashMap<>()).keySet()));
            } else {
                String importText = ResManager.loadKDString("引入", HiesCommonRes.TemplateSaveValidator_1.resId(), "hrmp-hies-common");
                String exportText = ResManager.loadKDString("引出", HiesCommonRes.TemplateSaveValidator_2.resId(), "hrmp-hies-common");
                String tip = "IMPT".equalsIgnoreCase(tmpltype) ? importText : exportText;
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("每个实体都必须至少配置一个%1$s字段。", "ExportWriterBuilder_29", "hrmp-hies-import"), tip));
            }
        }
        return formatlist;
    }

    /**
     * Returns 16 when the form has no bill parameter or its value lies outside 1..50. Example: 30
     * gives 30, while 0 or 60 give 16.
     */
    private int getFlexPropGroups(String formId) {
        int groups = 16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter) {
            groups = billParameter.getInt(FLEX_PROP_GROUPS);
            if (groups < 1 || groups > 50) {
                return 16;
            }
        }
        return groups;
    }

    /**
     * 读取公共参数，是否选中数据导入采用内码。
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isSysParamExportId() {
        // Returns true only when the cached public parameters contain importtrmplatehasid with a
        // true value; empty parameters or a missing key give false.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        // 先验证公共设置页面是否开启了参数支持
        if (map.containsKey("importtrmplatehasid")) {
            return (boolean) map.get("importtrmplatehasid");
        }
        return false;
    }

    /**
     * 处理导出f7基础资料sheet名称自动编号
     *
     * @param sheetName      f7基础资料sheet名称
     * @param sheetNumber    f7基础资料字段编码
     * @param f7BDSheetNameSet sheet名称去重集合
     * @return sheet名称自动编号
     */
    @ExcludeFromJacocoGeneratedReport
    private String getF7bdSheetName(String sheetName, String sheetNumber, Set<String> f7BDSheetNameSet) {
        // Keeps reference-sheet names distinct per entity. Example: the first "Department" sheet
        // keeps its name; a second one for field "dept2" becomes "Departmentdept2". Every returned
        // name is added to the set.
        if (f7BDSheetNameSet.isEmpty()) {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }

        // Only the plain name is checked against the set; the field-number suffix is appended on a
        // match.
        if (f7BDSheetNameSet.contains(sheetName)) {
            f7BDSheetNameSet.add(sheetName + sheetNumber);
            return sheetName + sheetNumber;
        } else {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
    }

    /**
     * Adds a column descriptor to writer for each kept property of entityType and returns the next
     * free column index. It recurses into entries with child writers. fieldSet is the whole
     * entity's template map at every depth, so entry id fields are looked up as "entry.id". F7
     * sheet formats are sorted by seq before returning.
     */
    private int parse(String entityName, Map<String, ControlAp<?>> fieldApMap, DynamicObject sysparam,
                      DynamicObjectType entityType, Map<String, DynamicObject> fieldSet,
                      ExportHeaderWriterFormat writer, List<EnabledLang> enableLangs, boolean isForImport, int flexGroups,
                      Map<String, Map<String, IDataEntityProperty>> acrossProps,
                      boolean isQueryEntity, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg,
                      Set<String> f7BDSheetNameSet, Map<String, List<DynamicObject>> cusFieldMap) {
        // 导出禁用数据
        boolean useDisableData = sysparam.getBoolean("importdisable");
        int col = writer.getStartColNumber();
        DataEntityPropertyCollection properties = entityType.getProperties();
        String entityTypeName = entityType.getName();

        // 导入时，交叉字段，添加交叉字段至properties中，并且验证
        if (isQueryEntity && isForImport && acrossProps != null) {
            // Cross fields apply only for a query entity used for import, when acrossProps is
            // given.
            properties = new DataEntityPropertyCollection(properties, entityType, false);
            handleAcrossProperties(properties, entityTypeName, acrossProps);
        }
        properties = new DataEntityPropertyCollection(properties, entityType, false);
        // Custom template fields become TextProp columns of this entity type. Only the custom rows
        // filed under this type's name are added here.
        addCustomFieldProperties(properties, cusFieldMap.get(entityTypeName));

        //当前是否存在id字段，封装到excel导入展示
        for (IDataEntityProperty prop : properties) {
            boolean isID = "id".equalsIgnoreCase(prop.getName());
            // pid counts only on tree entries; a pid property elsewhere is treated like any other
            // field.
            boolean isPID = entityType instanceof TreeEntryType && "pid".equalsIgnoreCase(prop.getName());
            // Names of the cross fields configured for this entity type, or null when there are
            // none; used only for flex and item-class properties.
            Set<String> acrossPropNames =
                    acrossProps == null || !acrossProps.containsKey(entityTypeName) ? null : acrossProps.get(
                            entityType.getName()).keySet();
            DynamicObject fieldInfo = fieldSet.get(prop.getName());
            // 非交叉字段 || 是普通字段，过滤掉非普通字段
            if ((fieldSet.isEmpty() || (!isID && !isPID)) && ((prop instanceof FieldProp && ((FieldProp) prop).isSysField()) ?
                    !checkToExportId(fieldSet, prop, isID, isPID) : prop instanceof LongProp || prop instanceof AttachmentProp
                    || prop instanceof DynamicLocaleProperty
                    || (prop instanceof IFieldHandle && !isFieldExportable(prop, isForImport) && fieldInfo != null && !fieldInfo.getBoolean("iscusfield"))
                    || (prop instanceof FlexProp && !isControlFieldExportable(entityType,
                    ((FlexProp) prop).getBasePropertyKey(), isForImport) && !isQueryEntityAcrossField(
                    acrossPropNames, isQueryEntity, isForImport, prop.getName()))
                    || (prop instanceof ItemClassProp && !isControlFieldExportable(entityType,
                    ((ItemClassProp) prop).getTypePropName(), isForImport) && !isQueryEntityAcrossField(
                    acrossPropNames, isQueryEntity, isForImport, prop.getName())))) {
                // Skipped when the template lists no fields or the property is not id/pid, and the
                // property is one of these: a system field that checkToExportId rejects; a
                // LongProp, AttachmentProp or DynamicLocaleProperty; a listed, non-custom field
                // that is not importable/exportable in this mode; or a flex or item-class field
                // whose controlling field is not importable/exportable and is not a cross field.
                // With a non-empty template, id and pid are never skipped here.
                continue;
            }

            // Entry ids get the parent's name as prefix. Example: id of "entryentity" becomes
            // "entryentity.id", matching the ".id" rows added by dealEntryIdPIdField. The main
            // entity keeps plain "id".
            String propName = prop.getName();
            if ((isID || isPID) && !(entityType instanceof MainEntityType)) {
                propName = prop.getParent().getName() + "." + propName;
            }

            // Linked entries produce no columns and leave col unchanged.
            if (prop instanceof LinkEntryProp) {
                // 关联分录不处理
            } else if (prop instanceof EntryProp) { // 子实体（处理分录）
                // The child writer starts one column after the current one, and its title gets a
                // "*" prefix when the entry must be filled in.
                ExportHeaderWriterFormat subWriter = new ExportHeaderWriterFormat(propName,
                        ((EntryProp) prop).isEntryMustInput() ? "*" + prop.getDisplayName().toString()
                                : prop.getDisplayName().toString(), col + 1);
                subWriter.setBelongEntityName(writer.getBelongEntityName());
                subWriter.setMainEntity(writer.isMainEntity());
                subWriter.setEntryentity(true);
                // Within the main entity an entry starts one row below its parent (row 0 gives row
                // 1), while a sub-entry starts on its parent entry's row. In other entities
                // entries share the parent's row.
                if (subWriter.isMainEntity()) {
                    if (prop instanceof SubEntryProp) {
                        subWriter.setRowStartIndex(writer.getRowStartIndex());
                    } else {
                        subWriter.setRowStartIndex(writer.getRowStartIndex() + 1);
                    }
                } else {
                    subWriter.setRowStartIndex(writer.getRowStartIndex());
                }
                subWriter.setHasFieldimportdesc(writer.isHasFieldimportdesc());

                // Recursion shares fieldSet, the sheet-name set and mapParam, but drops
                // cross-field handling (null, false).
                int subCol =
                        parse(entityName, fieldApMap, sysparam, ((EntryProp) prop).getDynamicCollectionItemPropertyType(),
                                fieldSet, subWriter, enableLangs, isForImport, flexGroups, null, false, mapParam,
                                hasPermOrg, f7BDSheetNameSet, cusFieldMap);
                // An entry that added no field, or did not move past the current column, is
                // dropped, and the column still advances by 2. Example: col 5 and subCol 5 give
                // col 7.
                if (subCol - col < 1 || subWriter.getFields().size() <= 0) {
                    col += 2;
                    continue;
                }
                // The child writer is linked only when it produced fields; the parent continues
                // from the child's last column.
                writer.getNext().add(subWriter);
                col = subCol;
            } else if (prop instanceof IFieldHandle && (isID || isPID || ((IFieldHandle) prop).isImportable()
                    || ((IFieldHandle) prop).isExportable()
                    || (fieldInfo != null && fieldInfo.getBoolean("iscusfield")))
                    && (fieldSet.isEmpty() || fieldSet.containsKey(propName))) {
                // The request language code serves as the data key for multilingual text and for
                // basedata name fields.
                String currLang = RequestContext.getOrCreate().getLang().name();
                // Keyed by propName, so entry ids resolve to their "entry.id" row.
                DynamicObject templateRow = fieldSet.get(propName);

                // props holds the basedata attribute per column, dataKeyProps the value path read
                // per column, and propDisplayNames the title suffix per column; the three lists
                // stay index-aligned.
                List<String> props = new LinkedList<>();
                List<String> dataKeyProps = new LinkedList<>();
                List<String> propDisplayNames = new LinkedList<>();
                Map<String, IDataEntityProperty> f7ReferAttrsProp = null;

                // These three flags send the field into multi-column handling further down; every
                // other field takes a single column.
                boolean isBasedata = prop instanceof IBasedataField;
                boolean isMultiLang = prop instanceof MuliLangTextProp;
                boolean isLargeText = prop instanceof LargeTextProp;
                // Basedata columns come from the template row, so a basedata field without a row
                // gets no attribute columns.
                if (isBasedata && templateRow != null) { //基础资料
                    // 获取当前下拉框选择的字段 id,name,number
                    if (isForImport) {
                        // Import templates take their columns from imptattr; export templates take
                        // them from exptattr in the else branch.
                        prepareImptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop, currLang);

                        // An issheet of "1" adds reference sheets listing the basedata's records,
                        // in addition to the column.
                        String isSheet = templateRow.getString("issheet");
                        //支持配置基础资料字段的值导出展示
                        if ("1".equals(isSheet)) {
                            IBasedataField baseProp = (IBasedataField) prop;
                            // An item-class field may point to several basedata entities, which
                            // are listed by its type field on the main entity type. Each entity
                            // gets its own sheet named "fieldTitle_entityTitle".
                            if (prop instanceof ItemClassProp) {
                                String typePropFieldNubmer = ((ItemClassProp) prop).getTypePropName();
                                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
                                IDataEntityProperty typeProperty = mainType.getAllFields().get(typePropFieldNubmer);
                                List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();
                                for (String baseEntityId : baseEntityIds) {
                                    MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                                    F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                                    String sheetName = baseProp.getDisplayName().getLocaleValue().concat("_").concat(baseEntityType.getDisplayName().getLocaleValue());
                                    sheetName = getF7bdSheetName(sheetName, baseProp.getName(), f7BDSheetNameSet);
                                    f7BdWriteFormat.setSheetName(sheetName);
                                    f7BdWriteFormat.setNumber(baseProp.getName());
                                    f7BdWriteFormat.setBaseEntityId(baseEntityId);
                                    // seq comes from the same template row and decides the sheet
                                    // order through the sort at the end of parse.
                                    f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                                    Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(baseEntityType);
                                    f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                                    f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                                    // For the combined "number_name" format, the sheet header
                                    // becomes "numberTitle##nameTitle".
                                    if (("number_name").equalsIgnoreCase(templateRow.getString("imptattr"))) {
                                        f7BdWriteFormat.setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText().concat("##").concat(f7BdWriteFormat.getHeadNameText()));
                                    }
                                    // sheetbdfields may be JSON mapping each base entity id to its
                                    // comma-separated field list. If parsing fails, the raw string
                                    // serves as the field list for every entity. If the id is
                                    // missing, null makes getBaseDataFromDB use number and name.
                                    String sheetBDFields = templateRow.getString("sheetbdfields");
                                    if (StringUtils.isNotBlank(sheetBDFields)) {
                                        try {
                                            Map<String, String> selectFieldMap = JSON.parseObject(sheetBDFields, new TypeReference<LinkedHashMap<String, String>>() {
                                            });
                                            sheetBDFields = selectFieldMap.get(baseEntityId);
                                        } catch (Exception e) {
                                            // 兼容sheetBDFields配置的是老的非多baseEntityid参数
                                        }
                                    }
                                    // The return value is ignored; the queried values are stored
                                    // on f7BdWriteFormat itself.
                                    getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, writer, prop.getName(), hasPermOrg, useDisableData, sheetBDFields);
                                    writer.getF7BdWriteFormats().add(f7BdWriteFormat);
                                }
                            } else {
                                // Plain basedata fields get one sheet named after the field title,
                                // deduplicated against earlier sheets of this entity.
                                F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                                String sheetName = baseProp.getDisplayName().getLocaleValue();
                                sheetName = getF7bdSheetName(sheetName, baseProp.getName(), f7BDSheetNameSet);
                                f7BdWriteFormat.setSheetName(sheetName);
                                f7BdWriteFormat.setNumber(baseProp.getName());
                                f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                                f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                                Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                                f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                                f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                                if (("number_name").equalsIgnoreCase(templateRow.getString("imptattr"))) {
                                    f7BdWriteFormat.setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText().concat("##").concat(f7BdWriteFormat.getHeadNameText()));
                                }
                                String sheetBDFields = templateRow.getString("sheetbdfields");
                                // sheetbdfields is passed through unparsed here, as a
                                // comma-separated field list or empty.
                                getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, writer, prop.getName(), hasPermOrg, useDisableData, sheetBDFields);
                                writer.getF7BdWriteFormats().add(f7BdWriteFormat);
                            }
                        }
                    } else {
                        // For export, the allowed reference attributes are loaded, and
                        // prepareExptBasedataProps removes from that map every configured
                        // attribute it cannot match.
                        f7ReferAttrsProp = TemplateExportAttrUtil.getF7ReferAttrsProp(prop);
                        prepareExptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop, f7ReferAttrsProp);
                    }
                } else if (isLargeText) {
                    // Large text always produces two columns: the value and its "_tag" companion.
                    prepareLargeTextProps(props, propDisplayNames, prop, propName);
                }

                // Descriptor read by the writer. Keys: Prop, propName, DisplayName, InputType,
                // InputDesc, DropdownValues, DataKey, MustInput and, for basedata, PropType,
                // propKey, f7Prop, BdEntityName, imptattr, exptattr.
                Map<String, Object> property = new HashMap<>(16);
                property.put("Prop", prop);
                // For basedata, this value is replaced further down by the list of column title
                // suffixes.
                property.put("propName", propName);
                LocaleString displayName = null;
                // id and pid get fixed localized titles, "internal code" and "parent internal
                // code", instead of their metadata titles.
                if (isID) {
                    displayName = new LocaleString(ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import"));
                } else if (isPID) {
                    displayName = new LocaleString(ResManager.loadKDString("上级内码", "ExportWriterBuilder_4", "hrmp-hies-import"));
                } else if (prop instanceof FieldProp) {
                    displayName = ((FieldProp) prop).getDisplayName();
                } else if (prop instanceof BasedataProp) {
                    displayName = ((BasedataProp) prop).getDisplayName();
                } else if (prop instanceof MulBasedataProp) {
                    displayName = ((MulBasedataProp) prop).getDisplayName();
                }

                // A property with no title gets an empty string.
                property.put("DisplayName", (displayName == null) ? "" : displayName.toString());

                // The fixed three-line explanation for id is replaced further down when the
                // template row has its own fieldimportdesc.
                if (isID) {
                    property.put("InputType", "id");
                    StringBuilder builder = new StringBuilder(
                            ResManager.loadKDString("1. 内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；",
                                    "ExportWriterBuilder_51", "hrmp-hies-import"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString(
                            "2. 若需要更新分录信息，则需要填写内码，新增分录，则不需填写；",
                            "ExportWriterBuilder_52", "hrmp-hies-import"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString(
                            "3. 获取内码方式：使用“按引入模板引出”，则可引出分录的内码。",
                            "ExportWriterBuilder_53", "hrmp-hies-import"));
                    property.put("InputDesc", builder.toString());
                } else if (isPID) {
                    property.put("InputType", "pid");
                } else if (isLargeText) {
                    property.put("InputType", "largetext");
                } else if (isMultiLang) {
                    property.put("InputType", "multilang");
                } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
                    property.put("InputType", "varchar");
                } else if (prop instanceof AdminDivisionProp) {
                    property.put("InputType", "varchar");
                } else if (prop instanceof DecimalProp) {
                    // The precision handed to the writer is the scale of the decimal property.
                    property.put("InputType", "decimal");
                    Map<String, Object> decimalformat = new HashMap<>();
                    decimalformat.put("precision", ((DecimalProp) prop).getScale());
                    property.put("DecimalFormat", decimalformat);
                } else if (isBasedata) {
                    // Flex fields are typed "flex", other basedata "basedata"; PropType separates
                    // multi-select basedata from single.
                    property.put("InputType", (prop instanceof FlexProp) ? "flex" : "basedata");
                    property.put("PropType", (prop instanceof MulBasedataProp) ? "MulBasedataProp" : "basedata");
                    property.put("propKey", props);
                    property.put("propName", propDisplayNames);
                    property.put("f7Prop", f7ReferAttrsProp);
                    // 查询基础资料key=name的结果
                    String bdEntityName = null;
                    // Dropdowns are built only for import of single basedata fields that are not
                    // item class. Multi-select basedata records only its entity name.
                    if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp) && isForImport) { // 获取下拉列表
                        bdEntityName = ((BasedataProp) prop).getComplexType().getName();
                        // 下拉最大显示数量
                        int maxshownum = sysparam.getInt("maxshownum");
                        // imptattr decides which values fill the dropdown: "name", "number",
                        // "number_name" or "id", where "id" yields none.
                        String baseinfoformat = templateRow.getString("imptattr"); // name number number&name

                        // The query is counted first. Above maxshownum it returns no rows, so
                        // DropdownValues becomes an empty map and the column falls back to free
                        // text.
                        Map<String, List<String>> predata = getTopBaseData(entityName, bdEntityName, prop, baseinfoformat,
                                useDisableData, maxshownum, mapParam, writer, prop.getName(), hasPermOrg);

                        // Unlike the list used for boolean and combo fields, basedata dropdown
                        // values are a map from field name to value list.
                        property.put("DropdownValues", predata);
                    } else if (prop instanceof MulBasedataProp) {
                        bdEntityName = ((MulBasedataProp) prop).getBaseEntityId();
                    }
                    property.put("BdEntityName", bdEntityName);
                    // 基础资料对应的表头配置, 用于导入模板展示
                    property.put("imptattr", templateRow.getString("imptattr"));
                    property.put("exptattr", templateRow.getString("exptattr"));
                } else if (prop instanceof TimeProp) {
                    // The example in the description is the field control's display mask, so typed
                    // values follow the same format.
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    property.put("InputType", "time");
                    property.put("InputDesc", String.format(ResManager.loadKDString("时间，示例：%s", "ExportWriterBuilder_10", "hrmp-hies-import"), mask));
                } else if (prop instanceof DateProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    property.put("InputType", "date");
                    property.put("InputDesc", String.format(ResManager.loadKDString("日期，示例：%s", "ExportWriterBuilder_11", "hrmp-hies-import"), mask));
                } else if (prop instanceof DateTimeProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    property.put("InputType", "datetime");
                    property.put("InputDesc", String.format(ResManager.loadKDString("日期时间，示例：%s", "ExportWriterBuilder_12", "hrmp-hies-import"), mask));
                } else if (prop instanceof BooleanProp) {
                    // Booleans get a two-item dropdown of the localized "yes" and "no".
                    property.put("InputType", "boolean");
                    List<String> predata = new ArrayList<>(2);
                    predata.add(ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import"));
                    predata.add(ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import"));
                    property.put("DropdownValues", predata);
                } else if (prop instanceof ComboProp) {
                    // Any failure while reading combo items is logged and rethrown as
                    // KDBizException naming the field title and key.
                    try {
                        // Items are copied into a new list before hidden ones are removed, so the
                        // property's own item list is not changed.
                        List<ValueMapItem> itemList = new ArrayList<>(((ComboProp) prop).getComboItems());
                        // 过滤不显示的项
                        for (Iterator<ValueMapItem> iterator = itemList.iterator(); iterator.hasNext(); ) {
                            ValueMapItem next = iterator.next();
                            if (!next.isItemVisible()) {
                                iterator.remove();
                            }
                        }
                        // Names come from toString, which gives the text for the current language.
                        List<String> items = new ArrayList<>(itemList.size());
                        String[] itemDesc = new String[itemList.size()];
                        for (int index = 0; index < itemList.size(); index++) {
                            // 此处需要根据语言环境取值
                            String name = itemList.get(index).getName().toString();
                            items.add(name);
                            itemDesc[index] = name;
                        }
                        property.put("DropdownValues", items);
                        property.put("InputType", "dropdownList");
                        // Multi-select combos also get a description listing every option joined
                        // by "、" and stating that several values are separated by commas.
                        if (prop instanceof MulComboProp) {
                            property.put("PropType", "MulComboProp");
                            property.put("InputDesc",
                                    ResManager.loadKDString("可选项：", "ExportWriterBuilder_16", "hrmp-hies-import").concat(
                                            String.join("、", itemDesc)).concat(ResManager.loadKDString("，多个选项以‘,’分隔", "ExportWriterBuilder_17", "hrmp-hies-import")));
                        }

                    } catch (Throwable e) {
                        log.error(e);
                        throw new KDBizException(
                                "get combo item list "
                                        .concat(prop.getDisplayName().getLocaleValue())
                                        .concat("'s failed'：key=")
                                        .concat(prop.getName()));
                    }
                }

                // DataKey says where a cell's value is read: the language code for multilingual
                // text, "largetext", "value" for flex, and the attribute paths for basedata. Other
                // field types get no DataKey.
                if (isMultiLang) {
                    property.put("DataKey", currLang); // 多语言文本下载默认加上当前语言
                } else if (isLargeText) {
                    property.put("DataKey", "largetext");
                } else {
                    if (prop instanceof FlexProp) {
                        property.put("DataKey", "value");
                    } else if (prop instanceof IBasedataField) {
                        // Multi-select basedata reads through "fbasedataid.". Example: props
                        // [number, name] give [fbasedataid.number, fbasedataid.name].
                        List<String> mulDataKey = null;
                        if (prop instanceof MulBasedataProp) {
                            mulDataKey = new ArrayList<>(props.size());
                            for (String p : props) {
                                mulDataKey.add("fbasedataid." + p);
                            }
                        }
                        property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
                    }
                }

                // Template settings take priority: required flag, EntityDescription and a
                // non-blank fieldimportdesc, which overrides InputDesc. Unlisted fields take the
                // required flag from metadata.
                if (fieldSet.containsKey(propName)) {
                    DynamicObject tprop = fieldSet.get(propName);
                    property.put("MustInput", tprop.getBoolean("ismustinput"));
                    property.put("EntityDescription", tprop.getString("EntityDescription"));
                    String fieldImportDesc = tprop.getString("fieldimportdesc");
                    if (StringUtils.isNotBlank(fieldImportDesc)) {
                        property.put("fieldimportdesc", fieldImportDesc);
                        property.put("InputDesc", fieldImportDesc);
                    }
                } else if (prop instanceof FieldProp) {
                    // Reached only when the template lists no fields, so the required flag comes
                    // from the property metadata.
                    property.put("MustInput", ((FieldProp) prop).isMustInput());
                } else if (prop instanceof BasedataProp) {
                    property.put("MustInput", ((BasedataProp) prop).isMustInput());
                } else if (prop instanceof MulBasedataProp) {
                    property.put("MustInput", ((MulBasedataProp) prop).isMustInput());
                }

                // Single-column fields advance col by one; the others expand into the column lists
                // stored on the writer and advance by the number of keys.
                if (!isBasedata && !isMultiLang && !isLargeText) {
                    col++;
                } else {
                    List<String> items = new ArrayList<>();
                    List<String> display = new ArrayList<>();
                    List<String> desc = new ArrayList<>();

                    // The branch condition guarantees this row exists whenever the template lists
                    // fields.
                    DynamicObject tprop = fieldSet.get(propName);
                    String fieldImportDesc = tprop.getString("fieldimportdesc");
                    // Flex fields repeat a triple of columns (value, number, name) flexGroups
                    // times. Example: 16 groups give 48 columns, all keyed by the same few names.
                    if (prop instanceof FlexProp) {
                        for (int i = 0; i < flexGroups; i++) {
                            items.add(propName);
                            display.add(prop.getDisplayName().getLocaleValue());
                            desc.add("");

                            items.add(propName + ".number");
                            display.add(codeToName("number"));
                            desc.add(fieldImportDesc);

                            items.add(propName + ".name");
                            display.add(codeToName("name"));
                            desc.add(fieldImportDesc);
                        }
                    } else {
                        // Column keys are "field.attr", or the bare field for the empty combined
                        // number##name slot. Example: field dept with props [number, name] gives
                        // dept.number and dept.name. Titles are the field title followed by the
                        // attribute title with no separator.
                        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                            boolean isMulBasedata = prop instanceof MulBasedataProp;
                            String basedataColumnKey = propName;
                            String basedataColumnName = prop.getDisplayName().getLocaleValue();

                            // With no resolved attributes, no column keys are added, so col does
                            // not advance for this field.
                            if (!props.isEmpty()) {
                                for (String p : props) {
                                    // 空属性（编码##名称格式）只用字段名作为列
                                    if (StringUtils.isNotEmpty(p)) {
                                        items.add(basedataColumnKey + "." + p);
                                    } else {
                                        items.add(basedataColumnKey);
                                    }
                                }

                                for (int i = 0; i < propDisplayNames.size(); i++) {
                                    String disname = propDisplayNames.get(i);
                                    // 基础资料展示规则：字段名称+引用属性名称
                                    if (StringUtils.isNotEmpty(disname)) {
                                        display.add(basedataColumnName + disname);
                                    } else {
                                        display.add(basedataColumnName);
                                    }
                                    // The template description wins; otherwise the hint depends on
                                    // the column format.
                                    if (StringUtils.isNotBlank(fieldImportDesc)) {
                                        desc.add(fieldImportDesc);
                                    } else {
                                        // A single empty prop means the combined format, so the
                                        // hint asks for "number##name" and mentions comma
                                        // separation for multi-select.
                                        if (props.size() == 1 && StringUtils.isEmpty(props.get(0))) {
                                            desc.add(isMulBasedata ? ResManager.loadKDString("请维护编码##名称。如100023##张三、T002##产品设计；多个基础资料用英文逗号分隔", "ExportWriterBuilder_22",
                                                    "hrmp-hies-import")
                                                    : ResManager.loadKDString("请维护编码##名称。如100023##张三、T002##产品设计", "ExportWriterBuilder_21",
                                                    "hrmp-hies-import"));
                                        } else {
                                            desc.add(
                                                    isMulBasedata ? ResManager.loadKDString("多个基础资料用英文逗号分隔",
                                                            "ExportWriterBuilder_20", "hrmp-hies-import")
                                                            : "");
                                        }
                                    }

                                }
                            }
                        } else if (isMultiLang) {
                            // One column per enabled language, with the current language moved to
                            // the front. Example: enabled zh_CN, en_US and current en_US give
                            // en_US first. Descriptions come from the row's description in that
                            // language.
                            for (EnabledLang lang : enableLangs) {
                                if (lang.number.equals(currLang)) {
                                    items.add(0, propName + "." + lang.number);
                                    display.add(0, getDisplayName(prop) + "(" + lang.name + ")");
                                    desc.add(0, tprop.getLocaleString("fieldimportdesc").getLocaleValue());
                                } else {
                                    items.add(propName + "." + lang.number);
                                    display.add(getDisplayName(prop) + "(" + lang.name + ")");
                                    desc.add(tprop.getLocaleString("fieldimportdesc").get(lang.getNumber()));
                                }
                            }
                        } else if (isLargeText) {
                            // Keys and titles come as prepared by prepareLargeTextProps: the field
                            // itself and its "_tag" sibling.
                            for (String p : props) {
                                items.add(p);
                            }
                            for (int i = 0; i < propDisplayNames.size(); i++) {
                                display.add(propDisplayNames.get(i));
                                desc.add(fieldImportDesc);
                            }
                        }
                    }

                    // The three maps are keyed by propName, and their lists stay index-aligned per
                    // column.
                    writer.getFlexColumn().put(propName, items);
                    writer.getFlexColumnDisplay().put(propName, display);
                    writer.getFlexColumnDesc().put(propName, desc);
                    col += items.size();
                }
                // Fields are recorded in property iteration order, which becomes their column
                // order.
                writer.getFields().add(propName);
                writer.getProperties().put(propName, property);
            }
        }
        // 导出f7基础资料sheet页签，按seq排序
        writer.getF7BdWriteFormats().sort(Comparator.comparingInt(F7BdWriteFormat::getSeq));
        return col;
    }

    /**
     * 导出和引用是否使用 id
     *
     * @param fieldSet 模板字段
     * @param prop     模板字段属性
     * @param isID     id字段
     * @param isPID    pid字段
     * @return 是否导出id字段
     */
    private boolean checkToExportId(Map<String, DynamicObject> fieldSet, IDataEntityProperty prop, boolean isID,
                                    boolean isPID) {
        // A system id or pid field is kept only when the template lists no fields, it is the
        // primary key field and the public parameter for exporting ids is on.
        return fieldSet.isEmpty() && prop instanceof PKFieldProp && (isID || isPID) && isSysParamExportId();
    }

    /**
     * 处理交叉属性
     *
     * @param properties     未处理的属性
     * @param mainEntityNum  主实体实体属性
     * @param handledProps   交叉字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleAcrossProperties(DataEntityPropertyCollection properties,
                                        String mainEntityNum,
                                        Map<String, Map<String, IDataEntityProperty>> handledProps) {
        // Cross fields of other entities are removed from the collection, and those belonging to
        // mainEntityNum are added.
        if (handledProps == null) {
            return;
        }
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : handledProps.entrySet()) {
            String mainEntityNum0 = entry.getKey();
            Map<String, IDataEntityProperty> iDataEntityPropertyMap = entry.getValue();
            if (!StringUtils.equals(mainEntityNum0, mainEntityNum)) {
                for (IDataEntityProperty property : iDataEntityPropertyMap.values()) {
                    properties.remove(property);
                }
                continue;
            }
            properties.addAll(iDataEntityPropertyMap.values());
        }
    }

    /**
     * 添加自定义字段属性
     *
     * @param properties    动态属性
     * @param cusFields     自定义字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void addCustomFieldProperties(DataEntityPropertyCollection properties, List<DynamicObject> cusFields) {
        // Each custom row becomes a text property named by its fieldnumber, titled with its
        // localized fieldname and marked required from ismustinput.
        if (CollectionUtils.isEmpty(cusFields)) {
            return;
        }
        for (DynamicObject field : cusFields) {
            TextProp tp = new TextProp();
            tp.setName(field.getString("fieldnumber"));
            LocaleString displyName = new LocaleString();
            displyName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
            tp.setDisplayName(displyName);
            tp.setMustInput(field.getBoolean("ismustinput"));
            properties.add(tp);
        }
    }

    /**
     * 交叉字段
     *
     * @param acrossPropNames    交叉字段名称
     * @param isQueryEntity      是否是查询交叉实体
     * @param isForImport        是否导入
     * @param propName           属性名称
     * @return 是否是交叉字段
     */
    private boolean isQueryEntityAcrossField(Set<String> acrossPropNames, boolean isQueryEntity, boolean isForImport,
                                             String propName) {
        // True only for a cross field of a query entity while importing; parse then keeps flex and
        // item-class fields whose controlling field would otherwise exclude them.
        return acrossPropNames != null && isQueryEntity && isForImport
                && acrossPropNames.contains(propName);
    }

    /**
     * 处理多行文本属性
     *
     * @param props              属性列表
     * @param propDisplayNames   属性显示名称
     * @param prop               属性
     * @param propName           属性名
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop, String propName) {
        // Adds the value column and the "<name>_tag" column, whose title comes from the sibling
        // property on the same parent. If that property is missing, getDisplayName returns an
        // empty title.
        props.add(propName);
        propDisplayNames.add(getDisplayName(prop));

        props.add(propName + "_tag");
        propDisplayNames.add(getDisplayName(prop.getParent()
                .getProperties()
                .get(propName + "_tag")));
    }

    /**
     * 引入时的基础资料
     *
     * @param templateRow    模板数据
     * @param props          属性
     * @param dataKeyProps   数据属性
     * @param propDisplayNames  属性显示名称
     * @param prop           属性
     * @param currLang       当前语言
     */
    @ExcludeFromJacocoGeneratedReport
    private void prepareImptBasedataProps(DynamicObject templateRow, List<String> props,
                                          List<String> dataKeyProps, List<String> propDisplayNames,
                                          IDataEntityProperty prop, String currLang) {
        // Fills the three aligned lists from imptattr. HR query and item-class fields use the
        // fixed attributes "number" and "name"; other basedata uses its entity's number and name
        // properties. A null imptattr throws NullPointerException at the String switch.
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";

        boolean isHrQueryBd = false;
        boolean isItemClassBd = false;
        String baseinfoformat = templateRow.getString("imptattr");

        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();
        String nameField;
        String numberField;
        if (prop instanceof IQueryProp || prop instanceof ItemClassProp) {
            if (prop instanceof IQueryProp) {
                isHrQueryBd = true;
            } else if (prop instanceof ItemClassProp) {
                isItemClassBd = true;
            }
            nameField = "name";
            numberField = "number";
        } else {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();

        }

        // "number" gives a number column plus a name column unless both are the same field. "name"
        // gives only name, "id" gives id, and "number_name" gives one combined slot. Any other
        // value gives no columns.
        switch (baseinfoformat) {
            case "number":
                imptPropNumber = numberField;
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                break;
            case "name":
                imptPropName = nameField;
                break;
            case "number_name":
                imptProp = "number_name";
                break;
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }

        if (StringUtils.isNotEmpty(imptPropNumber)) {
            IDataEntityProperty refprop = properties.get(imptPropNumber);

            props.add(imptPropNumber);
            dataKeyProps.add(imptPropNumber);

            // HR query fields are titled "employee number" and "name", and item-class fields
            // "code" and "name". Others use the attribute's title, or its raw name when it is not
            // found.
            if (isHrQueryBd) {
                propDisplayNames.add(ResManager.loadKDString("工号", "ExportWriterBuilder_27", "hrmp-hies-import"));
            } else if (isItemClassBd) {
                propDisplayNames.add(ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import"));
            } else {
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropNumber);
            }
        }
        if (StringUtils.isNotEmpty(imptPropName)) {
            IDataEntityProperty refprop = properties.get(imptPropName);

            props.add(imptPropName);
            // A multilingual name is read per language. Example: name with current language zh_CN
            // gives data key "name.zh_CN".
            dataKeyProps.add(refprop instanceof MuliLangTextProp ? imptPropName + "." + currLang : imptPropName);
            if (isHrQueryBd) {
                propDisplayNames.add(ResManager.loadKDString("姓名", "ExportWriterBuilder_28", "hrmp-hies-import"));
            } else if (isItemClassBd) {
                propDisplayNames.add(ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import"));
            } else {
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropName);
            }
        }
        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = properties.get("id");
            props.add("id");
            dataKeyProps.add(imptPropId);
            propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropId);
        }
        // Empty strings mark the combined number##name column; parse turns them into the bare
        // field key and the number##name hint.
        if (StringUtils.isNotEmpty(imptProp)) { // 编码##名称格式只占一列
            props.add("");
            dataKeyProps.add("");
            propDisplayNames.add("");
        }
    }

    /**
     * 引出时的基础资料
     *
     * @param templateRow    模板数据
     * @param props          属性
     * @param dataKeyProps   数据属性
     * @param propDisplayNames  属性显示名称
     * @param prop           属性
     * @param f7ReferAttrsProp  基础资料字段属性
     */
    @ExcludeFromJacocoGeneratedReport
    public void prepareExptBasedataProps(
            DynamicObject templateRow,
            List<String> props,
            List<String> dataKeyProps,
            List<String> propDisplayNames,
            IDataEntityProperty prop,
            Map<String,
                    IDataEntityProperty> f7ReferAttrsProp) {
        // Each comma-separated entry of exptattr is matched case-insensitively against the field's
        // allowed reference attributes. "number_name" becomes the empty combined slot, and matches
        // are added in configured order.
        String baseinfoformat = templateRow.getString("exptattr");
        String[] split = StringUtils.split(baseinfoformat, ",");
        List<ComboItem> f7ReferAttrs = TemplateExportAttrUtil.getF7ReferAttrs(prop);
        for (String field : split) {
            boolean adapt = false;
            for (ComboItem item : f7ReferAttrs) {
                if (field.equalsIgnoreCase(item.getValue())) {
                    if (field.equalsIgnoreCase("number_name")) {
                        props.add("");
                        dataKeyProps.add("");
                        propDisplayNames.add("");
                    } else {
                        props.add(field);
                        dataKeyProps.add(field);
                        LocaleString disp = item.getCaption();
                        // A blank caption falls back to the attribute's value code.
                        propDisplayNames.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                    }
                    adapt = true;
                }
            }
            // Configured attributes that match none of the allowed ones are removed from
            // f7ReferAttrsProp, so the exported f7Prop map holds only valid attributes.
            if (!adapt) {
                f7ReferAttrsProp.remove(field);
            }
        }
    }

    /**
     * 设置类属性
     *
     * @param props          属性
     * @param dataKeyProps   数据属性
     * @param propDisplayNames  属性显示名称
     * @param imptPropName   导入属性名
     * @param exptProp       导出属性
     * @param currLang       当前语言
     */
    private void prepareItemClassProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, String imptPropName, String exptProp, String currLang) {
        if (StringUtils.isNotEmpty(imptPropName)) {
            props.add(imptPropName);
            dataKeyProps.add("name".equals(imptPropName) ? imptPropName + "." + currLang : imptPropName);
            propDisplayNames.add(defaultFieldNameMap.getOrDefault(imptPropName, imptPropName));
        }
    }

    /**
     * 获取基础资料编码属性
     *
     * @param prop      基础资料属性
     * @return 基础资料属性
     */
    private String getBasedataNumberProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNumberProperty();
    }

    /**
     * 获取基础资料名称属性
     *
     * @param prop      基础资料属性
     * @return 基础资料属性
     */
    private String getBasedataNameProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNameProperty();
    }

    private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
        // Picks the import or export flag to match the template type; parse uses it to drop listed
        // fields that do not allow the current direction.
        return isForImport ? ((IFieldHandle) prop).isImportable() : ((IFieldHandle) prop).isExportable();
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
        // An empty controlling field name counts as allowed. Otherwise the lookup climbs parent
        // entity types until the property is found, and returns false when it runs past the root.
        // Example: a flex field in an entry whose controlling field sits on the header is checked
        // against the header.
        if (StringUtils.isNotEmpty(propName)) {
            if (entityType == null) {
                return false;
            }
            IFieldHandle prop = (IFieldHandle) entityType.getProperties().get(propName);
            if (prop == null) {
                return isControlFieldExportable(entityType.getParent(), propName, isForImport);
            }
            return isForImport ? prop.isImportable() : prop.isExportable();
        }
        return true;
    }

    private String appendName(IBasedataField prop, String propName) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        IDataEntityProperty bdProp = entityType.getProperty(propName);
        if (entityType.getProperty(propName) != null) {
            return bdProp.getDisplayName().toString();
        }

        return "." + propName;
    }

    /**
     * number、name到中文的转换
     *
     * @param code      名称
     * @return 中文
     */
    @ExcludeFromJacocoGeneratedReport
    private String codeToName(String code) {
        // Maps "number" and "name" to their localized titles; any other code is returned
        // unchanged.
        String columnName = code;

        if ("number".equals(code)) {
            columnName = kdCode;
        } else if ("name".equals(code)) {
            columnName = kdName;
        }
        return columnName;
    }

    private String getDisplayName(IDataEntityProperty prop) {
        // A null property gives an empty title, "id" gives the fixed internal-code title, and a
        // blank localized title falls back to the property name.
        if (prop == null) {
            return "";
        }

        if ("id".equals(prop.getName())) {
            return kdId;
        }

        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName.getLocaleValue())) {
            return prop.getName();
        }
        return displayName.getLocaleValue();
    }

    private Map<String, String> getDefaultFieldNameMap() {
        // Built during instance initialization from the label fields declared above it.
        Map<String, String> map = new HashMap<>(10);
        map.put("id", kdId);
        map.put("name", kdName);
        map.put("number", kdCode);
        return map;
    }

    /**
     * 获取sheet页签基础资料表头业务数据
     *
     * @param entityName            导入或引出实体
     * @param f7BdWriteFormat       基础资料导出对象
     * @param prop                  字段属性
     * @param mapParam              自定义参数对象
     * @param writer                书写对象
     * @param fieldId               字段id
     * @param hasPermOrg            是否有权限的组织
     * @param useDisableData        是否使用禁用数据
     * @param sheetBDFields         sheet页基础资料字段
     * @return sheet页签基础资料业务数据
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, List<String>> getSheetBaseData(String entityName,
                                                       F7BdWriteFormat f7BdWriteFormat,
                                                       IDataEntityProperty prop,
                                                       Map<String, Object> mapParam,
                                                       ExportHeaderWriterFormat writer,
                                                       String fieldId,
                                                       HasPermOrgResult hasPermOrg,
                                                       boolean useDisableData,
                                                       String sheetBDFields) {
        // Fills f7BdWriteFormat with the number, name, combined number##name and extra column
        // values of every matching record, without a row-count limit (checkCount false). Results
        // go onto f7BdWriteFormat, and the returned map stays empty.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        String baseEntityId = f7BdWriteFormat.getBaseEntityId();
        Map<String, Object> result = getBaseDataFromDB(entityName, baseEntityId, prop, useDisableData, 0, mapParam,
                writer, fieldId, hasPermOrg, false, sheetBDFields);
        if (ObjectUtils.isEmpty(result)) {
            return new HashMap<>(0);
        }
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);

        String selectFields = (String) result.get(BASEDATA_KEY_SELECTFIELDS);
        // Extra columns are the selected fields other than the number and name fields, in
        // configured order. Example: "number,name,phone" with number and name fields gives
        // [phone].
        String[] selectFieldArray = selectFields.split(",");

        // 除编码、名称外的扩展列，保持配置顺序
        List<String> extSelectFields = Arrays.stream(selectFieldArray).filter(item -> !item.equals(nameField) && !item.equals(numberField)).collect(Collectors.toList());
        boolean isExistExtCol = false;
        Map<String, IDataEntityProperty> allFields = new HashMap<>(0);
        HashMap<String, String> marksMap = new HashMap<>(0);
        Map<String, String> sortF7fields = new HashMap<>(0);
        // Metadata and configured sort titles are loaded only when extra columns exist.
        if (!CollectionUtils.isEmpty(extSelectFields)) {
            isExistExtCol = true;
            allFields = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
            sortF7fields = MethodUtil.getSortF7fields(baseEntityId);
        }

        // The combined list is filled only when the field's header text was set for the
        // "number_name" format.
        boolean isShowNumberAndName = StringUtils.isNotEmpty(f7BdWriteFormat.getHeadNumberAndNameText());
        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        boolean noDatas = ObjectUtils.isEmpty(dynamicObjects);
        int dynSize = noDatas ? 0 : dynamicObjects.length;
        List<String> numbers = new ArrayList<>(dynSize);
        List<String> names = new ArrayList<>(dynSize);
        List<String> numberAndNames = new ArrayList<>(dynSize);
        Map<String, String> fieldMappingName = new HashMap<>(extSelectFields.size());
        Map<String, IDataEntityProperty> fieldMappingProperty = new HashMap<>(extSelectFields.size());
        LinkedHashMap<String, List<Object>> extColMap = new LinkedHashMap<>(extSelectFields.size());
        // Lists and extra-column headers are attached before the data check, so a field without
        // records still gets empty lists and its column titles.
        f7BdWriteFormat.setNameValList(names);
        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNumberAndNameValList(numberAndNames);
        f7BdWriteFormat.setExtColMap(extColMap);
        // An extra column's title comes from the configured sort fields, or from the property
        // title when that is blank; values are stored under that title.
        for (String extSelectField : extSelectFields) {
            IDataEntityProperty property = allFields.get(extSelectField);
            String fieldName = sortF7fields.get(extSelectField);
            if (StringUtils.isBlank(fieldName)) {
                fieldName = property.getDisplayName().getLocaleValue();
            }
            extColMap.put(fieldName, new ArrayList<>(dynSize));
            fieldMappingName.put(extSelectField, fieldName);
            fieldMappingProperty.put(extSelectField, property);
        }
        // An empty result returns after the headers are in place.
        if (noDatas) {
            return new HashMap<>(0);
        }
        DataTypeHelper dataTypeHelper = new DataTypeHelper();
        if (isShowNumberAndName) {
            for (DynamicObject item : dynamicObjects) {
                String numberValue = "";
                String nameValue = "";
                if (StringUtils.isNotEmpty(numberField)) {
                    numberValue = item.getString(numberField);
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    nameValue = item.getString(nameField);
                }
                numbers.add(numberValue);
                names.add(nameValue);
                // Nulls stay null in the separate lists but become empty in the combined one.
                // Example: number "D01" and a null name give "D01##".
                numberValue = numberValue == null ? "" : numberValue;
                nameValue = nameValue == null ? "" : nameValue;
                numberAndNames.add(numberValue.concat("##").concat(nameValue));
                // Extra values are formatted through DataTypeHelper.formatValidate, with one marks
                // map shared across all rows.
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        extColMap.get(fieldMappingName.get(extSelectField)).add(dataTypeHelper.formatValidate(extSelectField,
                                item.getString(extSelectField), fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        } else {
            for (DynamicObject item : dynamicObjects) {
                String numberValue = "";
                String nameValue = "";
                if (StringUtils.isNotEmpty(numberField)) {
                    numberValue = item.getString(numberField);
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    nameValue = item.getString(nameField);
                }
                numbers.add(numberValue);
                names.add(nameValue);
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        extColMap.get(fieldMappingName.get(extSelectField)).add(dataTypeHelper.formatValidate(extSelectField,
                                item.getString(extSelectField), fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取基础资料业务数据
     *
     * @param entityName            导入或引出实体
     * @param bdEntityName          基础资料实体
     * @param prop                  字段属性
     * @param useDisableData        是否使用禁用数据
     * @param maxshownum            最大数量
     * @param mapParam              自定义参数对象
     * @param writer                书写对象
     * @param fieldId               字段id
     * @param hasPermOrg            是否有权限的组织
     * @param checkCount            校验最大数量
     * @param sheetBDFields         sheet页签基础资料字段数据
     * @return 基础资料业务数据 key:numberField 编码, nameField 名称, isHRPerson 是否IQueryProp, resultDyObjs 基础资料查询结果
     */
    private Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName, IDataEntityProperty prop,
                                                  boolean useDisableData, int maxshownum, Map<String, Object> mapParam,
                                                  ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg,
                                                  boolean checkCount, String sheetBDFields) {
        // 查询基础资料key=name的结果
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdEntityName);
        // Counts and queries the basedata entity under the permission filter and the field's
        // condition filter. For import templates it fires the before and after plugin events. The
        // returned map holds the name and number fields, the HR-person flag, the rows and the
        // select list. It returns null when checkCount is set and the count exceeds maxshownum,
        // and an empty map for non-import templates.
        String tmpltype = (String) mapParam.get("tmpltype");

        boolean isHrPersonField = false;
        String nameField;
        String numberField;

        // HR person fields take their number and name fields from the HR person metadata rather
        // than from the basedata's main properties.
        if (prop instanceof IQueryProp) {
            isHrPersonField = true;
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdEntityName);
            nameField = (String) hrPersonMainProp.get("name");
            numberField = (String) hrPersonMainProp.get("number");
        } else {
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bdEntityName);

        Set<String> fields;
        // A configured sheet field list is used as given, in order; otherwise the query selects
        // name and number, whichever exist.
        if (StringUtils.isNotBlank(sheetBDFields)) {
            fields = Arrays.stream(sheetBDFields.split(",")).collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            fields = new LinkedHashSet<>(16);
            if (StringUtils.isNotEmpty(nameField)) {
                fields.add(nameField);
            }
            if (StringUtils.isNotEmpty(numberField)) {
                fields.add(numberField);
            }
        }
        List<QFilter> qFilterList = new ArrayList<>(3);
        // Keeps the filter array non-empty when neither the permission filter nor the condition
        // filter applies.
        qFilterList.add(new QFilter("1", "=", 1));
        // The permission filter depends on the app id that build stored in mapParam, the permitted
        // organisations and whether disabled data is included.
        QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(entityName,
                (String) mapParam.get("entityRightAppPkId"), prop, hasPermOrg, bdMainProp, useDisableData);
        if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
            qFilterList.add(f7BdAuthQFilter);
        }

        // 取基础资料字段属性下面拉过滤条件能配置的属性
        QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(entityName, prop);
        // Adds the filter configured on the field itself for its dropdown.
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
            qFilterList.add(f7BdCondQFilter);
        }

        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        // The plugin list is passed on untyped; each fire method checks the list itself before
        // dispatching.
        List userPlugins = (List) mapParam.get("userPlugins");
        BaseBeforeQueryRefBdEventArgs args = new BaseBeforeQueryRefBdEventArgs(null, null);
        if ("IMPT".equalsIgnoreCase(tmpltype)) { // 引入中beforeQueryBd
            // When the source is the export operation, the arguments and the event go through
            // reflection to the export plugin engine; otherwise the import plugin classes are used
            // directly.
            if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) { // 点了引出，交给人事云模板去处理
                args = (BaseBeforeQueryRefBdEventArgs) getExportBeforeQueryRefBdEventArgs((String) mapParam.get("extParam"),
                        null, writer.getBelongEntityName(), fieldId, bdEntityName, qFilters, fields);
                // 分发人事云引入模板事件beforeQueryRefBd
                fireExportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            } else {
                args = new BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"), null);
                args.setEntityId(writer.getBelongEntityName());
                args.setBaseDataName(bdEntityName);
                args.setFieldId(fieldId);
                args.setFilters(qFilters);
                args.setSelectFields(fields);
                fireImportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            }
            // Reflection returns null on failure, so plain arguments are substituted and the query
            // continues.
            if (args == null) {
                args = new BaseBeforeQueryRefBdEventArgs(null, null);
            }
            // Plugins may replace the filters; the count and query below use whatever the
            // arguments hold afterwards.
            qFilters = args.getFilters();

            // A plugin's ordering comes first, and the configured sort fields are appended.
            // Example: "number asc" plus ["createtime desc"] gives "number asc,createtime desc".
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (!CollectionUtils.isEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else if (!CollectionUtils.isEmpty(sortF7OrderBys)) {
                orderbys = String.join(",", sortF7OrderBys);
                args.setOrderbys(orderbys);
            }
        }

        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + bdEntityName + "_filter");

        // The count uses the final filters and decides both the dropdown cut-off and the query
        // path below.
        int count = helper.count(bdEntityName, qFilters);

        if (checkCount) {
            log.info("getBaseDataFromDB.count=" + count + ",bdEntityName=" + bdEntityName);
            // Example: maxshownum 200 and 350 matching records return null, so the field gets no
            // dropdown.
            if (count > maxshownum) { // 数量太多无需查询，下拉就按字符方式处理
                return null;
            }
        }

        // Select fields are read back from the arguments, so a plugin may change the columns
        // queried.
        String selectFields = String.join(",", args.getSelectFields());
        log.info("getBaseDataFromDB.selectFields=" + selectFields + ",bdEntityName=" + bdEntityName);
        DynamicObject[] dynamicObjects = null;
        if (StringUtils.isNotEmpty(selectFields)) {
            String orderBys = args.getOrderbys();
            // 数据量大时去掉多级属性排序，查询最大10W行
            if (count > 10000) {
                // Above 10000 records, sort keys containing a dot are dropped and the query is
                // capped at 100000 rows. The remaining keys pass through a set, so their relative
                // order may change.
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    Set<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(","))
                            .filter(item -> !item.contains(".")).collect(Collectors.toSet());
                    orderBys = String.join(",", clearMultLevelOrderBys);
                    args.setOrderbys(orderBys);
                }
                DynamicObjectCollection client = QueryServiceHelper.query(helper.getEntityName(),
                        selectFields, qFilters, orderBys, 100000);
                dynamicObjects = client.toArray(new DynamicObject[0]);
            } else {
                // For smaller results, an order-by with a dotted path goes through helper.query;
                // otherwise the original collection is queried.
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    dynamicObjects = helper.query(selectFields, qFilters, orderBys);
                } else {
                    DynamicObjectCollection client = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                    dynamicObjects = client.toArray(new DynamicObject[0]);
                }
            }
        } else {
            // With no select fields there is no query, and an empty array is used.
            dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
        }
        log.info("getBaseDataFromDB.bdEntityName:{} count:{}", bdEntityName, dynamicObjects.length);
        BaseAfterQueryRefBdEventArgs afterArgs = null;
        // The after-query event is fired only for import templates; plugins may replace the rows
        // through afterArgs.
        if ("IMPT".equalsIgnoreCase(tmpltype)) { // 引入
            // 分发AfterQueryRefBd事件
            if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {
                afterArgs = (BaseAfterQueryRefBdEventArgs) getExportAfterQueryRefBdEventArgs((String) mapParam.get("extParam"),
                        bdEntityName, dynamicObjects);
                fireExportUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
            } else {
                afterArgs = new AfterQueryRefBdEventArgs((String) mapParam.get("extParam"),
                        bdEntityName, dynamicObjects);
                fireImportUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
            }
        }

        // afterArgs is null for non-import templates and when reflection fails; both return an
        // empty map, which callers treat as no data.
        if (ObjectUtils.isEmpty(afterArgs)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(BASEDATA_KEY_NAME_FIELD, nameField);
        result.put(BASEDATA_KEY_NUMBER_FIELD, numberField);
        result.put(BASEDATA_KEY_IS_HR_PERSON, isHrPersonField);
        // The rows come from the event arguments, not from the query, so any change a plugin made
        // to them is kept.
        result.put(BASEDATA_KEY_RESULT_DY_OBJS, afterArgs != null ? afterArgs.getDatas() : null);
        result.put(BASEDATA_KEY_SELECTFIELDS, selectFields);
        return result;
    }

    /**
     * Builds dropdown values for one basedata column. "id" yields an empty map at once, and so do
     * an over-limit or empty lookup result. A lookup that returns no rows gives null. Keys are
     * "number"/"name" for HR person fields, otherwise the entity's own field names.
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName, IDataEntityProperty prop, String baseinfoformat,
                                                     boolean useDisableData, int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        if ("id".equalsIgnoreCase(baseinfoformat)) { // 导入id不支持
            return map;
        }
        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, useDisableData, maxshownum, mapParam,
                writer, fieldId, hasPermOrg, true, null);
        if (ObjectUtils.isEmpty(result)) {
            return map;
        }
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        boolean isHrPersonField = (boolean) result.get(BASEDATA_KEY_IS_HR_PERSON);
        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return null;
        }
        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject item : dynamicObjects) {
            // "number" fills both lists, "name" fills only names, and "number_name" puts
            // "number##name" values into the numbers list. Lists not filled are still put into the
            // map, empty.
            switch (baseinfoformat) {
                case "number":
                    if (StringUtils.isNotEmpty(numberField)) {
                        numbers.add(item.getString(numberField));
                    }
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "name":
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "number_name":
                    if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                        numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
                    }
                    break;
                default:
                    break;
            }
        }
        map.put(isHrPersonField ? NUMBER : numberField, numbers);
        map.put(isHrPersonField ? "name" : nameField, names);
        return map;
    }

    /**
     * 调用自定义扩展事件(使用约定)
     *
     * @param userPlugins   插件
     * @param evt           事件
     * @param args          事件参数
     */
    @ExcludeFromJacocoGeneratedReport
    private void fireImportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        // Dispatches only when the first plugin is an HRImportPlugin; the whole list is then
        // treated as import plugins.
        if (CollectionUtils.isEmpty(userPlugins)) {
            return;
        }
        if (userPlugins.get(0) instanceof HRImportPlugin) {
            List<HRImportPlugin> hrTemplatePlugin = userPlugins;
            HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, evt, args);
        }
    }

    // region 人事云对接
    // 扩展处理

    /**
     * 通过反射创建引出的 beforeQueryRefBd 事件参数
     */
    private AbstractEventArgs getExportBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams,
                                                                 String entityId, String fieldId, String baseDataName,
                                                                 QFilter[] filters, Set<String> selectFields) {
        // Looks up the export plugin's argument class by name at runtime. Any failure is logged
        // and null is returned, which getBaseDataFromDB replaces with plain arguments.
        try {
            Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs");
            Constructor<?> constructor = eventArgsClass.getConstructor(String.class, ConcurrentHashMap.class, String.class,
                    String.class, String.class, QFilter[].class, Set.class);
            Object eventArgsObject =
                    constructor.newInstance(extParams, customParams, entityId, fieldId, baseDataName, filters, selectFields);
            return (AbstractEventArgs) eventArgsObject;
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 通过反射创建引出的 AfterQueryRefBd 事件参数
     */
    private AbstractEventArgs getExportAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        // Builds the export after-query arguments the same way; on failure the null result makes
        // getBaseDataFromDB return an empty map.
        try {
            Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs");
            Constructor<?> constructor = eventArgsClass.getConstructor(String.class, String.class, DynamicObject[].class);
            Object eventArgsObject = constructor.newInstance(extParams, baseDataName, datas);
            return (AbstractEventArgs) eventArgsObject;
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 通过反射分发引出插件事件
     */
    private void fireExportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        // Invokes the static fireUserPluginEvent of the export engine found by name. Errors,
        // including those thrown by plugins, are logged and swallowed, so the template still
        // builds.
        if (CollectionUtils.isEmpty(userPlugins)) {
            return;
        }
        try {
            Class<?> engineClass = Class.forName("kd.hr.expt.common.plugin.UserExportPluginEngine");
            Method fireUserPluginEvent = engineClass.getMethod("fireUserPluginEvent", List.class, String.class, AbstractEventArgs.class);
            fireUserPluginEvent.invoke(null, userPlugins, evt, args);
        } catch (Throwable e) {
            log.error(e);
        }
    }
    // endregion

    /**
     * 处理动态对象增加内码，上级内码字段
     *
     * @param importtype         导引类型
     * @param entryIdField       所有的分录内码
     * @param treeEntryPidField  所有的树形分录上级内码字段
     * @param fieldSet           原来需要的导引字段
     * @param pid                当前父实体的内码
     * @param hasFieldimportdesc 原来的字段是否存在导引说明信息
     */
    private void dealEntryIdPIdField(String importtype, Map<Long, DynamicObject> entryIdField, Map<Long,
            DynamicObject> treeEntryPidField, Map<String, DynamicObject> fieldSet, long pid,
                                     AtomicBoolean hasFieldimportdesc) {
        DynamicObject idObj;
        // pid is the parent row id of the current field row, so both lookups find the helper rows
        // of that parent.
        DynamicObject pidObj = treeEntryPidField.get(pid);
        // Delete imports never get id or pid columns.
        if (!"delete".equalsIgnoreCase(importtype)) {
            // The id column is added for update and update-and-new imports, and for any import
            // whose parent is a tree entry (a ".pid" row exists).
            if ("update".equalsIgnoreCase(importtype) || "updateandnew".equalsIgnoreCase(importtype)
                    || pidObj != null) {
                idObj = entryIdField.get(pid);
                if (idObj != null) {
                    // Setting the flag makes the entity's writer show the description row.
                    hasFieldimportdesc.set(true);
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString(
                            "1. 内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", "ExportWriterBuilder_51", "hrmp-hies-import"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString(
                            "2. 若需要更新分录信息，则需要填写内码，新增分录，则不需填写；", "ExportWriterBuilder_52", "hrmp-hies-import"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString(
                            "3. 获取内码方式：使用“按引入模板引出”，则可引出分录的内码。", "ExportWriterBuilder_53", "hrmp-hies-import"));
                    // The template row's own description is replaced by the fixed three-line
                    // explanation of the internal code.
                    idObj.set("fieldimportdesc", builder.toString());
                    fieldSet.put(idObj.getString("fieldnumber"), idObj);
                    // Removing the entry ensures each parent's id row is added only once, however
                    // many field rows share that parent.
                    entryIdField.remove(pid);
                }
                if (pidObj != null) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString(
                            "1. 上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系；", "ExportWriterBuilder_30", "hrmp-hies-import"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString(
                            "2. 新增或更新分录信息，需要填写内码；", "ExportWriterBuilder_31", "hrmp-hies-import"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString(
                            "3. 获取上级内码方式：使用“按引入模板引出”，则可引出树形分录的上级内码。", "ExportWriterBuilder_32", "hrmp-hies-import"));
                    // The parent-id row also gets a fixed explanation and is removed afterwards,
                    // so it is added once per parent.
                    pidObj.set("fieldimportdesc", builder.toString());
                    fieldSet.put(pidObj.getString("fieldnumber"), pidObj);
                    treeEntryPidField.remove(pid);
                }
            }
        }
    }
}
