/*
 * Checks an import workbook against its import template and returns the error text, empty when
 * nothing is wrong. validate first rejects a missing, disabled, wrong-entity or out-of-scope
 * template. It then turns the template's tree entries and entity relations into lookup maps, lets
 * before-validate plugins add an error or per-entity ignore lists, and runs validateRowData on
 * each sheet with one shared StringBuilder. Each sheet names an entity per column in row 0 and a
 * field per column in row 3, and the template's entitytype picks one of two per-sheet paths.
 * After-validate plugins get the last word on the message.
 */
package kd.hr.impt.core.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * 校验模板规则
 */
public class TemplateValidator extends AbstractTemplateValidator {
    private static final Log LOGGER = LogFactory.getLog(TemplateValidator.class);
    private final String templateNumber;
    private final String firstSheetName;
    private final String pageMainEntityNum;
    /**
     * Plugins fired by both validation events, passed as given to HRImpPluginEngine.
     */
    private List<HRImportPlugin> templatePlugins;
    private String extParam;
    /**
     * Template object whose tplgenmode and field config are read; validate also receives a
     * template as tplDy and runs its own checks on that one.
     */
    private DynamicObject tpl;

    public TemplateValidator(String firstSheetName, String templateNumber, List<HRImportPlugin> templatePlugins,
                             String extParam, DynamicObject tpl, String pageMainEntityNum ) {
        this.firstSheetName = firstSheetName;
        this.templateNumber = templateNumber;
        this.templatePlugins = templatePlugins;
        this.extParam = extParam;
        this.tpl = tpl;
        this.pageMainEntityNum = pageMainEntityNum;
    }

    /**
     * 校验模板是否有问题
     *
     * @return 错误提示
     */
    @ExcludeFromJacocoGeneratedReport
    public String validate(MultiValueMap<String, Map<Integer, String>> data, DynamicObject tplDy) {

        StringBuilder errMsg = new StringBuilder();
        // 0、校验模板是否存在
        if (tplDy == null) {
            // A null template ends validation at once with only this message, since every later
            // check reads tplDy.
            addErrMsg("0", errMsg, this.firstSheetName, 1, Lists.newArrayList(templateNumber));
            return errMsg.toString();
        }
        // 1、校验模板是否启用
        if (!tplDy.getBoolean("enable")) {
            addErrMsg("-6", errMsg, this.firstSheetName, 1, Lists.newArrayList(templateNumber));
            return errMsg.toString();
        }
        // 模板字段映射配置  表单标识 -> 字段标识 -> 字段配置
        Map<String, Map<String, DynamicObject>> tplFieldConfig = ImportUtil.getTplFieldConfig(tpl);
        // 2、校验模板主实体是否与页面主实体一致
        if (!pageMainEntityNum.equals(tplDy.getString("entity.number"))) {
            List<String> errinfo = Lists.newArrayList();
            errinfo.add(templateNumber);
            addErrMsg("-3", errMsg, "", 0, errinfo);
            return errMsg.toString();
        }

        // Templates whose source is not full are checked against the current user's template
        // scope. When a scope filter exists and no hies_diaetplconf row with this number matches
        // it, the template is rejected; a null filter skips the check.
        if (!"full".equalsIgnoreCase(tplDy.getString("source"))) {
            QFilter qFilter = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
            if (qFilter != null) {
                DynamicObject dynamicObject = HRBaseServiceHelper.create("hies_diaetplconf").queryOriginalOne("id", qFilter.and(new QFilter("number", "=", templateNumber)));
                if (dynamicObject == null) {
                    List<String> errinfo = Lists.newArrayList();
                    errinfo.add(templateNumber);
                    addErrMsg("-4", errMsg, "", 0, errinfo);
                    return errMsg.toString();
                }
            }
        }

        // 表单明细分录
        DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
        // 字段id与字段number映射关系
        Map<Long, String> idToField = fieldEntryCollection.stream().filter(field -> StringUtils.isNotBlank(field.getString("fieldnumber")))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("fieldnumber"), (k1, k2) -> k1));
        // 获取模板中“是字段”且正向的非字段设置
        Map<String, Set<String>> entityToNonField = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield") && field.getBoolean("isimport"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"),
                        Collectors.mapping(nonFieldDy -> idToField.getOrDefault(nonFieldDy.getLong("pid"), nonFieldDy.getString("childentity")), Collectors.toSet())));
        // entityToNonField maps the child entity of each import-enabled field entry to the field
        // number of its parent entry, falling back to the child entity itself when the parent id
        // is not in idToField. For example, an entry for B under a parent with field number f
        // gives B -> {f}, and an entry for A with no such parent gives A -> {A}. idToField keeps
        // the first entry when ids repeat.
        LOGGER.info("TemplateValidator.validate(),entityToNonField:{}", entityToNonField);
        // 非字段实体是否必填
        Map<String, Set<String>> entityToMustFillNonField = fieldEntryCollection.stream().filter(field -> field.getBoolean("isfield") && field.getBoolean("isimport") && field.getBoolean("ismustinput"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"),
                        Collectors.mapping(nonFieldDy -> idToField.getOrDefault(nonFieldDy.getLong("pid"), nonFieldDy.getString("childentity")), Collectors.toSet())));
        // The same grouping limited to must-input entries, so each set here is a subset of the
        // matching entityToNonField set.
        LOGGER.info("TemplateValidator.validate(),entityToMustFillNonField:{}", entityToMustFillNonField);
        // 实体及其下面字段的关系映射
        Map<String, List<DynamicObject>> entityToFields = fieldEntryCollection.stream().filter(field -> field.getBoolean("isfield"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity")));
        // 获取模板中的字段关联关系
        DynamicObjectCollection entityRelationCollection = tplDy.getDynamicObjectCollection("entityrelation");
        // Relation props are entity-qualified names; blanks are skipped and duplicates collapse in
        // the set. They are then grouped by the text before the first dot, e.g. a.b.c under a, so
        // every prop must contain a dot or substring throws.
        Set<String> relationFieldList = Sets.newHashSetWithExpectedSize(entityRelationCollection.size() * 2);
        entityRelationCollection.forEach(dy -> {
            if (!StringUtils.isBlank(dy.getString("relationleftprop"))) {
                relationFieldList.add(dy.getString("relationleftprop"));
            }
            if (!StringUtils.isBlank(dy.getString("relationrightprop"))) {
                relationFieldList.add(dy.getString("relationrightprop"));
            }
        });
        // 按照实体分组
        Map<String, List<String>> relationFieldGroup  = relationFieldList.stream().collect(Collectors.groupingBy(key -> key.substring(0, key.indexOf('.'))));

        // 模板中所有实体及其下面的字段
        Map<String, Collection<String>> entityFields = Maps.newHashMapWithExpectedSize(6);
        // Collects each sheet's first header entity and its field row so plugins see every
        // entity's fields before any sheet is checked; a later sheet with the same first entity
        // overwrites the earlier entry.
        for (Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            List<Map<Integer, String>> sheetData = sheetDatas.getValue();
            Map<Integer, String> curSheetEntityMap = sheetData.get(0);
            List<String> curSheetEntityList = getCurSheetEntityList(curSheetEntityMap);
            String curEntityNumber = curSheetEntityList.get(0);
            Collection<String> sheetFieldCollection = sheetData.get(3).values();
            entityFields.put(curEntityNumber, sheetFieldCollection);
        }
        // 插件指定的各实体下不校验的字段
        Map<String, List<String>> ignoreValidateMap = Maps.newHashMapWithExpectedSize(6);
        // 触发校验前插件事件
        String errMsg0 = fireBeforeTemplateValidationEvent(entityFields, ignoreValidateMap);
        // A non-empty plugin error skips all sheet checks and is returned without firing the
        // after-validate event.
        if (StringUtils.isNotEmpty(errMsg0)) {
            return errMsg0;
        }
        // Stays true only if every sheet returns true, meaning no error so far and no data rows.
        // Each sheet is still validated after one returns false, and with no sheets at all the
        // flag stays true.
        boolean nonTemplateFlag = true;
        for (Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            boolean flag = validateRowData(tplDy, errMsg, entityToNonField, entityToMustFillNonField, entityToFields, relationFieldGroup, sheetDatas, ignoreValidateMap, tplFieldConfig);
            if (nonTemplateFlag && !flag) {
                nonTemplateFlag = false;
            }
        }
        if (nonTemplateFlag) {
            List<String> errinfo = Lists.newArrayList();
            errinfo.add("error");
            // The -1 entry carries every sheet name joined by commas.
            addErrMsg("-1", errMsg, StringUtils.join(data.keySet(), ","), 0, errinfo);
        }
        // 触发校验后插件事件
        return fireAfterTemplateValidateEvent(entityFields, errMsg.toString());
    }


    /**
     * 校验每行数据
     *
     * @param tplDy                 模板dy
     * @param errMsg                错误信息
     * @param entityToNonField      实体下的字段设置（正向） dy
     * @param entityToMustFillNonField 实体下的字段设置（非字段、正向、必填） dy
     * @param entityToFields        实体下的字段设置 dy
     * @param relationFieldGroup    模板中所有实体及其下的字段关联关系 dy
     * @param sheetDatas            sheet页数据
     * @return 无错误且无数据行时为true
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateRowData(DynamicObject tplDy, StringBuilder errMsg, Map<String, Set<String>> entityToNonField,
                                    Map<String, Set<String>> entityToMustFillNonField, Map<String, List<DynamicObject>> entityToFields,
                                    Map<String, List<String>> relationFieldGroup, Entry<String, List<Map<Integer, String>>> sheetDatas,
                                    Map<String, List<String>> ignoreValidateMap, Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        // One list shared by every check on this sheet and handed to each addErrMsg call in turn.
        List<String> errinfo = Lists.newArrayList();
        String sheetName = sheetDatas.getKey();
        List<Map<Integer, String>> sheetData = sheetDatas.getValue();

        // 3、校验模板中的实体与映射是否吻合；
        Map<Integer, String> curSheetEntityMap = sheetData.get(0);
        List<String> curSheetEntityList = getCurSheetEntityList(curSheetEntityMap);
        LOGGER.info("TemplateValidator.validateRowData(),curSheetEntityList:{}", curSheetEntityList);
        String curEntityNumber = curSheetEntityList.get(0);
        // isFirstSheet picks the header row number sent with each error: the main entity's sheet
        // always uses a row one higher than other sheets.
        boolean isFirstSheet = curEntityNumber.equalsIgnoreCase(tplDy.getString("entity.number"));
        // sheet页标题行-英文实体行、中文实体行、英文字段行、中文字段行、字段类型行、字段长度行
        if (sheetData.size() < 4) {
            // Fewer than four rows means the field row read below at index 3 does not exist.
            errinfo.add(sheetName);
            addErrMsg("-2", errMsg, sheetName, isFirstSheet ? 6 : 5, errinfo);
            return false;
        }
        // 导入字段集合
        Collection<String> sheetFieldCollection = sheetData.get(3).values();
        // Fields a before-validate plugin listed for this entity skip the import-field check in
        // both branches.
        List<String> ignoreValidateList = ignoreValidateMap.getOrDefault(curEntityNumber, new ArrayList<>());
        // 是否为本地模板
        boolean isLocalTemplate = "localupload".equalsIgnoreCase(tpl.getString("tplgenmode"));
        // Non-MESS templates treat the sheet as belonging to one entity; the MESS branch below
        // splits its columns among several entities.
        if (!"MESS".equalsIgnoreCase(tplDy.getString("entitytype"))) {

            Set<String> nonFields = entityToNonField.get(curEntityNumber);
            // Every header entity must be in the non-field set of the sheet's first entity; any
            // that is not gets reported, and the sheet stops here.
            curSheetEntityList.forEach(entityNum1 -> {
                if (nonFields == null || !nonFields.contains(entityNum1)) {
                    errinfo.add(entityNum1);
                }
            });
            addErrMsg("1", errMsg, sheetName, isFirstSheet ? 2 : 1, errinfo);
            boolean flag = errinfo.size() > 0;
            if (flag) {
                return false;
            }

            // 非字段主实体当前sheet页必填数据缺失
            if (entityToMustFillNonField.get(curEntityNumber) !=null &&
                    entityToMustFillNonField.get(curEntityNumber).size() > curSheetEntityList.size()){
                // Only reached when more must-fill non-field entries exist than header entities.
                // For example, must-fill {a,b,c} against header [a,b] removes a and b and reports
                // c. removeAll changes the set inside entityToMustFillNonField itself, so later
                // sheets of this entity see the reduced set.
                entityToMustFillNonField.get(curEntityNumber).removeAll(curSheetEntityList);
                addErrMsg("11", errMsg, sheetName, isFirstSheet ? 2 : 1, entityToMustFillNonField.get(curEntityNumber));
                return false;
            }

            // 3.1、校验模板中的导入字段是否包含了实体中的必填项
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(curEntityNumber);
            // allFields resolves field numbers to metadata properties and display names;
            // baseDataField keeps only single and multi basedata props for the import-field check.
            Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
            List<IDataEntityProperty> baseDataField = mainType.getAllFields().values().stream()
                    .filter(iDataEntityProperty -> iDataEntityProperty instanceof BasedataProp || iDataEntityProperty instanceof MulBasedataProp)
                    .collect(Collectors.toList());
            if (entityToFields.get(curEntityNumber) != null) {
                entityToFields.get(curEntityNumber).stream().filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .forEach(mustInputFieldDy -> {
                            // 实体中的必填项
                            String mustInputField = mustInputFieldDy.getString("fieldnumber");
                            IDataEntityProperty fieldProp = allFields.get(mustInputField);
                            String bdFormat = mustInputFieldDy.getString("imptattr");
                            String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                            // A true result is reported as a must-input field missing from row 3:
                            // the number plus its suffix, with the display name in full-width
                            // brackets.
                            if (hasMustFillFieldContains(fieldSuffix, sheetFieldCollection, mustInputField)) {
                                String mustInputFieldName = fieldProp.getDisplayName().getLocaleValue();
                                errinfo.add(mustInputField.concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                            }
                        });
                addErrMsg("2", errMsg, sheetName, isFirstSheet ? 5 : 4, errinfo);
            }

            // 获取模板中“字段”且正向和反向的导入字段设置
            List<String> importFieldList = getImportFieldsList(entityToFields, curEntityNumber);
            // Runs only when the entity has field entries and the template is not a local upload.
            // Each row-3 field that plugins do not ignore is checked with its import attribute,
            // which is empty when the field has no config under the sheet's entity.
            if (null != importFieldList && !isLocalTemplate) {
                sheetFieldCollection.forEach(field -> {
                    if (ignoreValidateList.contains(field)) {
                        return;
                    }
                    String bdFormat = "";
                    DynamicObject fieldDy = tplFieldConfig.get(curEntityNumber).get(ImportUtil.getLevelOneKey(field));
                    if(fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    if (hasReversalContains(nonFields, baseDataField, bdFormat, importFieldList, field)) {
                        errinfo.add(field);
                    }
                });
                addErrMsg("3", errMsg, sheetName, isFirstSheet ? 5 : 4, errinfo);
            }
            // 3.2、校验模板中的是否有未勾选但仍设置了的关联关系字段
            List<String> relationField = relationFieldGroup.get(curEntityNumber);
            if (null != relationField) {
                relationField.forEach(field -> {
                    // Relation props carry the entity prefix; stripping it, e.g. a.f to f, gives
                    // the number used in the metadata and in row 3.
                    String replaceFirst = field.replaceFirst(curEntityNumber + ".", "");
                    IDataEntityProperty fieldProp = allFields.get(replaceFirst);
                    String bdFormat = "";
                    DynamicObject fieldDy = tplFieldConfig.get(curEntityNumber).get(ImportUtil.getLevelOneKey(field));
                    if(fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                    if (hasMustFillFieldContains(fieldSuffix, sheetFieldCollection, replaceFirst)) {
                        // A relation field the metadata does not know is reported by its number
                        // alone.
                        if (allFields.get(replaceFirst) == null) {
                            errinfo.add(replaceFirst);
                        } else {
                            String mustInputFieldName = allFields.get(replaceFirst).getDisplayName().getLocaleValue();
                            errinfo.add(replaceFirst.concat("（").concat(mustInputFieldName).concat("）"));
                        }
                    }
                });
            }
            addErrMsg("4", errMsg, sheetName, isFirstSheet ? 5 : 4, errinfo);
        } else {
            // For MESS templates the header is read left to right. An entity that is a key of
            // entityToNonField starts a new group, adds its must-fill non-fields to the pending
            // list and removes itself. An entity in the current group's non-field set is accepted
            // and removed from the pending list, and any other entity is reported. For example,
            // [A, c, B] passes when A and B are keys and c is in A's set.
            List<String> nonFieldsSet = Lists.newArrayListWithExpectedSize(16);
            String tempEntityNumber = curEntityNumber;
            for (String entityNum : curSheetEntityList) {
                if (entityToNonField.containsKey(entityNum)) {
                    // 遇到新的非字段实体，收集其必填的非字段
                    tempEntityNumber = entityNum;
                    Set<String> set = entityToMustFillNonField.get(entityNum);
                    if (set != null) {
                        nonFieldsSet.addAll(entityToMustFillNonField.get(entityNum));
                    }
                    nonFieldsSet.remove(entityNum);
                } else if (entityToNonField.get(tempEntityNumber) != null && entityToNonField.get(tempEntityNumber).contains(entityNum)) {
                    nonFieldsSet.remove(entityNum);
                } else {
                    errinfo.add(entityNum);
                }
            }
            boolean flag = errinfo.size() > 0;
            // Here the header row passed is 2 whichever sheet this is.
            addErrMsg("1", errMsg, sheetName, 2, errinfo);
            if (flag) {
                return false;
            }
            // A non-empty pending list means some must-fill non-field entity of a group has no
            // column on this sheet.
            if (nonFieldsSet.size() > 0) {
                addErrMsg("11", errMsg, sheetName, isFirstSheet ? 2 : 1, nonFieldsSet);
                return false;
            }
            // Assigns the row-3 field numbers to entities by column range.
            Map<String, Set<String>> importFieldsMap = getImportFieldsMap(entityToNonField, sheetData, curSheetEntityMap, curEntityNumber);
            // Must-input fields are checked for every entity in entityToFields. importFieldsMap
            // gives null for an entity with no range on this sheet, and that null is what
            // hasMustFillFieldContains receives.
            entityToFields.forEach((key, value) -> {
                MainEntityType mainType1 = EntityMetadataCache.getDataEntityType(key);
                Map<String, IDataEntityProperty> allFields1 = mainType1.getAllFields();
                value.stream().filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .forEach(field -> {
                            String mustInputField = field.getString("fieldnumber");
                            IDataEntityProperty fieldProp = allFields1.get(mustInputField);
                            String bdFormat = field.getString("imptattr");
                            String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                            if (hasMustFillFieldContains(fieldSuffix, importFieldsMap.get(key), mustInputField)) {
                                errinfo.add(mustInputField);
                            }
                        });
            });
            addErrMsg("2", errMsg, sheetName, 5, errinfo);
            // Entities without non-field config, and every entity of a local-upload template, skip
            // the import-field check.
            importFieldsMap.forEach((key, value) -> {
                if (entityToNonField.get(key) == null || isLocalTemplate) {
                    return;
                }
                List<IDataEntityProperty> baseDataField1 = getBDFields(key);
                // 获取模板中“字段”且正向和反向的导入字段设置
                List<String> collect = getImportFieldsList(entityToFields, key);
                if (collect == null) {
                    return;
                }
                value.forEach(field -> {
                    if (ignoreValidateList.contains(field)) {
                        return;
                    }
                    String bdFormat = "";
                    // The import attribute is read from the config of the sheet's main entity,
                    // whichever entity the field falls under.
                    DynamicObject fieldDy = tplFieldConfig.get(curEntityNumber).get(ImportUtil.getLevelOneKey(field));
                    if(fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    if (hasReversalContains(entityToNonField.get(key), baseDataField1, bdFormat, collect, field)) {
                        errinfo.add(field);
                    }
                });
            });
            addErrMsg("3", errMsg, sheetName, 5, errinfo);
            // For each entity with a range on this sheet, every relation prop of that entity must
            // appear among its row-3 fields once the prefix is stripped; missing ones are reported
            // with the prefix kept.
            relationFieldGroup.forEach((key, value) -> value.forEach(field -> {
                if (importFieldsMap.get(key) != null && !importFieldsMap.get(key).contains(field.replaceFirst(key + ".", ""))) {
                    errinfo.add(field);
                }
            }));
            addErrMsg("4", errMsg, sheetName, 5, errinfo);
        }
        // 4、去除sheet末尾的空行
        while (sheetData.get(sheetData.size() - 1).size() == 0) {
            // Blank rows at the end are removed from the list held in data itself, so the sheet is
            // shortened for the caller too.
            sheetData.remove(sheetData.size() - 1);
        }
        // 无错误且前6行标题之后没有数据行时返回true
        return StringUtils.isBlank(errMsg) && (sheetData.size() <= 6 || sheetData.subList(6, sheetData.size()).stream().noneMatch(map -> map.size() > 0));
    }

    /**
     * 获取模板中“字段”且正向和反向的导入字段设置
     *
     * @param entityToFields   实体下的字段设置 dy
     * @param curEntityNumber 当前实体number
     * @return 实体下的字段（正向和反向）
     */
    private List<String> getImportFieldsList(Map<String, List<DynamicObject>> entityToFields, String curEntityNumber) {
        // Returns null, not an empty list, when the entity has no field entries, and callers use
        // that to skip the check. Otherwise it returns the field numbers of import-enabled entries
        // in entry order.
        if (entityToFields.get(curEntityNumber) == null) {
            return null;
        }
        return entityToFields.get(curEntityNumber).stream().filter(dy -> dy.getBoolean("isimport"))
                .map(field -> field.getString("fieldnumber")).collect(Collectors.toList());
    }

    /**
     * sheet头文件实体按位置排序
     *
     * @param curSheetEntityMap 当前页签实体信息
     * @return 当前页签实体信息
     */
    private List<String> getCurSheetEntityList(Map<Integer, String> curSheetEntityMap) {
        // A null header map yields an empty list.
        if (curSheetEntityMap == null) {
            return new ArrayList<>();
        }
        // Sorting by column index makes the list follow column order, so index 0 is the leftmost
        // entity, which callers take as the sheet's entity.
        List<Entry<Integer, String>> toSort = new ArrayList<>(curSheetEntityMap.entrySet());
        toSort.sort(Entry.comparingByKey());
        List<String> curSheetEntityList = Lists.newArrayListWithCapacity(curSheetEntityMap.size());
        for (Entry<Integer, String> entry : toSort) {
            String splitValue = HIESUtil.getSplitValue(entry.getValue());
            curSheetEntityList.add(splitValue);
        }
        return curSheetEntityList;
    }

    /**
     * 获取sheet页涉及的所有实体及其导入字段
     *
     * @param entityToNonField 实体下的非字段设置（正向）
     * @param sheetData        页签数据
     * @param curSheetEntityMap  当前页签实体信息
     * @param curEntityNumber  当前页签实体
     * @return entity->[field1,field2...]
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Set<String>> getImportFieldsMap(Map<String, Set<String>> entityToNonField,
                                                        List<Map<Integer, String>> sheetData, Map<Integer, String> curSheetEntityMap,
                                                        String curEntityNumber) {
        // 英文字段行
        Map<Integer, String> sheetFieldRowData = sheetData.get(3);
        // sheet页读取了多少列
        int colCount = Integer.parseInt(sheetData.get(5).get(0));

        // 当前sheet涉及的其他实体列index范围
        Map<String, List<Integer>> entityToColIndex = new HashMap<>();
        // colCount is the first cell of row 5 parsed as an integer, and it bounds the column walk.
        // A column whose header resolves to a key of entityToNonField closes the running range
        // under the previous entity and opens a new one; other columns join the running range. For
        // example, with five columns where only columns 0 and 2 resolve to keys A and B, A gets
        // [0,1] and B gets [2,3,4].
        List<Integer> colIndexRange = new ArrayList<>(colCount);
        String lastEntity = curEntityNumber;
        for (int i = 0; i < colCount; i++) {
            String curEntityNum = HIESUtil.getSplitValue(curSheetEntityMap.get(i));
            if (entityToNonField.containsKey(curEntityNum)) {
                entityToColIndex.put(lastEntity, colIndexRange);
                lastEntity = curEntityNum;
                colIndexRange = new ArrayList<>(colCount - i);
            }
            colIndexRange.add(i);
        }
        // Stores the last open range; a later range for the same entity replaces an earlier one.
        entityToColIndex.put(lastEntity, colIndexRange);

        // 获取到sheet页数据中涉及的实体及其导入字段
        Map<String, Set<String>> importFieldsMap = new HashMap<>();
        entityToColIndex.forEach((key, value) -> {
            Set<String> set = new HashSet<>();
            value.forEach(ob -> set.add(sheetFieldRowData.get(ob)));
            // Columns with no field number add null, which is dropped here.
            set.remove(null);
            importFieldsMap.put(key, set);
        });
        return importFieldsMap;
    }

    /**
     * 触发导入前事件
     *
     * @param entityFields      实体下的字段
     * @param ignoreValidateMap 实体下不校验的字段
     * @return 错误信息
     */
    private String fireBeforeTemplateValidationEvent(Map<String, Collection<String>> entityFields, Map<String, List<String>> ignoreValidateMap) {
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(extParam);
        args.setEntityFields(entityFields);
        HRImpPluginEngine.fireImptPluginEvent(templatePlugins, "beforeTemplateValidate", args);
        // Plugins may fill an ignore map on the args, and a null one adds nothing. A non-empty
        // returned error ends validate.
        ignoreValidateMap.putAll(args.getIgnoreValidateMap() == null ? new HashMap<>() : args.getIgnoreValidateMap());
        return args.getErrorMsg();
    }

    /**
     * 触发校验结束后事件
     *
     * @param entityFields 实体下的字段
     * @param errorMsg     错误信息
     * @return 错误信息
     */
    private String fireAfterTemplateValidateEvent(Map<String, Collection<String>> entityFields, String errorMsg) {
        AfterTemplateValidateEventArgs args = new AfterTemplateValidateEventArgs(extParam);
        args.setEntityFields(entityFields);
        args.setErrorMsg(errorMsg);
        // Plugins see the accumulated message and may change it; whatever the args hold afterwards
        // becomes validate's result.
        HRImpPluginEngine.fireImptPluginEvent(templatePlugins, "afterTemplateValidate", args);
        return args.getErrorMsg();
    }
}
