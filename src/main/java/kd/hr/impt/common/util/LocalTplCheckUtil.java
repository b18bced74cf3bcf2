/*
 * Checks an uploaded local import template against the field configuration selected on the page,
 * and returns CRLF-joined error text or an empty string. check is the entry point. It first
 * returns errors the sheet reader already collected, then compares entity counts, then builds the
 * expected groups from the page rows (buildTplInfo) and the uploaded header layout
 * (buildLocalFileInfo, checkEntity), and finally runs per-group field checks. Those checks share a
 * field set and a name translation map, so repeat runs first and over-limit second, before
 * non-template and mandatory. Entity-level failures return at once with the shared message
 * LocalTplCheckUtil_9, while field-level failures accumulate.
 */
package kd.hr.impt.common.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.BaseInfoFormatConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.core.end.LocalTplReadSheetHandler;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Holds static checks only; apart from the logger and the separator constant it keeps no fields,
 * so each call works on the maps it creates and the arguments it is given.
 */
@ExcludeFromJacocoGeneratedReport
public class LocalTplCheckUtil {

    //日志落地
    private static final Log log = LogFactory.getLog(LocalTplCheckUtil.class);
    /**
     * Separator between a main entity number and a nested entry number in group keys, e.g.
     * APT##gamfundrelation; several places split on the literal "##" instead of this constant, so
     * the two must stay equal.
     */
    private static final String SPLIT_KEY="##";

    /**
     * When isMESS is true, the first sheetEntityMap value is read as a comma-separated entity list
     * and every configured main entity is expected; otherwise each sheet is matched to one main
     * entity through the header in its first column.
     */
    public static String check(LocalTplReadSheetHandler sheetHandler,
                               List<String> entityNumbers,
                               DynamicObjectCollection fieldEntryCollection,
                               boolean isMESS){
        // Errors the sheet reader already recorded take precedence and nothing else is checked;
        // later field-level messages are appended to this same returned list.
        List<String> errMsgs = sheetHandler.getErrMsgs();
        if (CollectionUtils.isNotEmpty(errMsgs)){
            return Joiner.on("\r\n").join(errMsgs);
        }

        //主实体/多sheet页一个实体 含多个页签的特殊处理（一个主实体和对应的子实体）
        Map<String,String> sheetEntityMap = sheetHandler.getSheetEntityMap();
        // Compares the sheet count and the first entity number with entityNumbers;
        // checkEntityAmount explains the two modes.
        String errMsg = checkEntityAmount(entityNumbers, sheetEntityMap,isMESS);
        if (StringUtils.isNotBlank(errMsg)){
            return errMsg;
        }

        //构建页面模板信息
        Map<String, List<DynamicObject>> groupChildEntityMap = new LinkedHashMap<>(4);//实体对应上传的模板导入字段dyn的集合（含实体和嵌套实体APT##fieldnumber1##fieldnumber2）
        // Keyed like groupChildEntityMap but holds only the fieldnumber of rows flagged
        // ismustinput; groups with no such rows get no key.
        Map<String,List<String>> isMustGroupChildEntityMap = new LinkedHashMap<>(4);//实体对应上传的模板必填字段编码字段的集合（含实体和嵌套实体APT##fieldnumber1##fieldnumber2）
        // After buildTplInfo it maps each main entity to itself (only when the main has importable
        // fields of its own) plus the entry numbers that have importable fields.
        Map<String, List<String>> entityToNonField = new LinkedHashMap<>(4);//实体和子实体对应的字段（不含单据体字段）
        // Example: rows APT, field a (import), entry e1, field b (import, mandatory) give
        // {APT:[a], APT##e1:[b]}, {APT##e1:[b]}, {APT:[APT, e1]}, and the returned map is
        // {APT:[e1]}.
        Map<String,List<String>> entityToMustFillNonField = buildTplInfo(fieldEntryCollection, groupChildEntityMap,isMustGroupChildEntityMap,entityToNonField);
        // Empty means no row was both a field and importable, so there is nothing to compare the
        // upload against.
        if (MapUtils.isEmpty(entityToNonField)){
            // Logged as a warning and answered with the shared mismatch message
            // LocalTplCheckUtil_9.
            log.warn("\u9875\u9762\u6a21\u677f\u672a\u9009\u62e9\u4efb\u4f55\u5b57\u6bb5");
            return ResManager.loadKDString("\u60a8\u4e0a\u4f20\u7684\u6587\u4ef6\u4e2d\u7684\u5b9e\u4f53\u4e0e\u5b50\u5b9e\u4f53\u7684\u5b57\u6bb5\u4e0e\u5f53\u524d\u7cfb\u7edf\u9875\u9762\u914d\u7f6e\u7684\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6309\u7167\u9875\u9762\u63d0\u793a\u5185\u5bb9\u68c0\u67e5\u4fee\u6539\u540e\u91cd\u65b0\u4e0a\u4f20\u3002","LocalTplCheckUtil_9","hrmp-hies-import");
        }

        // Filled per uploaded entity column: the first value is the entity header text, the second
        // the collection of field headers under that entity.
        MultiValueMap<String,Object> localEntityFieldMapping = new LinkedMultiValueMap<>(4);//sheet页上传的实体和嵌套实体APT##fieldnumber1##fieldnumber2 与对应的字段集合
        //信息校验（key为sheet页名称，list为sheet页sheet页首行集合）
        errMsg = buildLocalFileInfo(sheetHandler, localEntityFieldMapping, entityToNonField, entityToMustFillNonField, isMESS);
        // Entity-layout problems stop the run before any field check, because the loop below reads
        // the two values this mapping must hold per key.
        if (StringUtils.isNotBlank(errMsg)){
            return errMsg;
        }

        // Language constant name used to build multi-language column names such as name.<lang> in
        // checkOverLimitField.
        String currLang = RequestContext.getOrCreate().getLang().name();
        //循环页面模板，校验上传数据是否符合要求
        for (Map.Entry<String, List<DynamicObject>> tplEntityFieldMap : groupChildEntityMap.entrySet()) {
            // Template groups are visited in page row order; keys without ## are main entities,
            // the rest are main##entry.
            String key = tplEntityFieldMap.getKey();//实体和嵌套实体APT##fieldnumber1##fieldnumber2
            String[] splitEntryNumber = key.split("##");
            String curEntityNumber = splitEntryNumber[0];//实体APT
            // A key without ## splits into a single part and marks a main-entity group.
            boolean isEntity = splitEntryNumber.length==1;//判断是否是普通字段（提出来字段）
            // Field metadata of the main entity itself or of its entry, looked up under the main
            // entity's type; the field checks compare the upload with these metadata fields, not
            // with the template rows alone.
            Map<String, IDataEntityProperty> allFields = ((EntityType)EntityMetadataCache.getDataEntityType(curEntityNumber).getAllEntities().get(isEntity?curEntityNumber:splitEntryNumber[1])).getFields();
            List<DynamicObject> tplEntityFields = tplEntityFieldMap.getValue();
            String entityName;
            // In multi-sheet mode every group is reported under the first sheet name; otherwise
            // under the sheet whose mapped entity number equals the main entity.
            if (isMESS){
                entityName =  sheetEntityMap.keySet().stream().findFirst().get();
            }else {
                entityName = getMapKey(sheetEntityMap, curEntityNumber);
            }
            List<Object> entitys = localEntityFieldMapping.get(key);//第一个值为实体编码（APT），第二个值为字段编码的集合
            // Template groups absent from the upload are skipped here; whether a mandatory group
            // is present was already enforced in checkEntity.
            if (CollectionUtils.isEmpty(entitys)){
                continue;
            }
            // Message label: the entity header text for a main group, or the main's header text,
            // ## and the entry's header text for an entry group.
            String messEntityNameKey =  isEntity ? (String)entitys.get(0):localEntityFieldMapping.get(curEntityNumber).get(0) + SPLIT_KEY + entitys.get(0);//实体可能就一个嵌套实体也可能对应多个嵌套实体，这里展示实体或实体&嵌套实体
            // Two values mean one header followed by its field list. When no field header sits in
            // the entity's own column the key keeps one value, and a key filled from two sheets
            // gets four; both give LocalTplCheckUtil_0.
            if (entitys.size() != 2) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("sheet\u9875\u201c%1$s\u201d\u7684\u3010%2$s\u3011\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u5b57\u6bb5\uff0c\u8bf7\u68c0\u67e5\u6a21\u677f\u3002",
                        "LocalTplCheckUtil_0","hrmp-hies-import"), entityName, messEntityNameKey);
                // The group is skipped after recording the error, because the checks below cast
                // the second value to a collection.
                errMsgs.add(msg);
                continue;
            }
            // Uploaded field header texts for this group in column order, possibly with repeats.
            Collection<String> values = (Collection<String>) entitys.get(1);//type=1时为字段编码的集合（上传的模板中）
            // Filled by checkRepeatField and then read by the over-limit, non-template and
            // mandatory checks.
            Set<String> localFiledSet = new HashSet<>(values.size());
            checkRepeatField(errMsgs, entityName, messEntityNameKey, values, localFiledSet);//重复字段校验
            // Metadata field number to the name expected in the file; filled by
            // checkOverLimitField, so it must run before checkNonTplField and checkMustField,
            // which would otherwise compare raw field numbers with translated headers.
            Map<String,String> tranMap = new HashMap<>(8);
            Set<String> tplEntityFieldSet = checkOverLimitField(errMsgs, currLang, allFields, tplEntityFields, entityName, messEntityNameKey, localFiledSet, tranMap);//超过模板中配置字段校验

            //sheet页中存在实体A中，而上传的模板不包含其中任何字段，报错
            checkNonTplField(errMsgs, tplEntityFieldSet, entityName, messEntityNameKey, localFiledSet, tranMap, isEntity);

            //未填系统必填字段（包含需要从补充属性取数的字段）
            List<String> isMustFields = isMustGroupChildEntityMap.get(key);
            // isMustFields is null when the group has no mandatory rows; checkMustField then adds
            // nothing.
            checkMustField(errMsgs, isMustFields, entityName, messEntityNameKey, localFiledSet, tranMap);
        }

        // Field-level messages from every group are reported together, one per CRLF-separated
        // line.
        if (CollectionUtils.isNotEmpty(errMsgs)){
            return Joiner.on("\r\n").join(errMsgs);
        }
        // An empty string means every check passed.
        return "";
    }



    /**
     * For a main-entity group, adds an error when no uploaded column corresponds to a template
     * field. Template field numbers are mapped through tranMap to file names, and each uploaded
     * name is looked up in tranMap too, falling back to itself; one hit passes. Example: template
     * {name}, tranMap {name→name.L}: uploaded {name.L} passes, uploaded {code} fails.
     */
    private static void checkNonTplField(List<String> errMsgs,
                                         Set<String> tplEntityFieldSet,
                                         String entityName,
                                         String messEntityNameKey,
                                         Set<String> localFiledSet,
                                         Map<String, String> tranMap,
                                         boolean isEntity) {
        // Entry groups are exempt; only main-entity groups must share at least one field with the
        // template.
        if (!isEntity){
            return;
        }
        // An empty template set skips the search and goes straight to the error.
        if(CollectionUtils.isNotEmpty(tplEntityFieldSet)){
            tplEntityFieldSet = tplEntityFieldSet.stream().map(item -> {
                String targetField = tranMap.get(item);
                if (StringUtils.isBlank(targetField)) {
                    targetField = item;
                }
                return targetField;
            }).collect(Collectors.toSet());
            for (String localFiled : localFiledSet){
                String targetField = tranMap.get(localFiled);
                if (StringUtils.isBlank(targetField)) {
                    targetField = localFiled;
                }
                // Returning on the first match leaves errMsgs untouched.
                if(tplEntityFieldSet.contains(targetField)){
                    return;
                }
            }
        }
        String msg;
        // A blank label selects the shorter message LocalTplCheckUtil_2, which omits the entity
        // part.
        if (StringUtils.isNotBlank(messEntityNameKey)) {
            msg = String.format(Locale.ROOT, ResManager.loadKDString("sheet\u9875\u201c%1$s\u201d\u7684\u3010%2$s\u3011\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u5b57\u6bb5",
                    "LocalTplCheckUtil_1","hrmp-hies-import"), entityName, messEntityNameKey);
        }else {
            msg = String.format(Locale.ROOT, ResManager.loadKDString("Sheet\u9875\u201c%1$s\u201d\u6ca1\u6709\u53ef\u5bfc\u5165\u7684\u5b57\u6bb5",
                    "LocalTplCheckUtil_2","hrmp-hies-import"), entityName);
        }
        errMsgs.add(msg);
    }





    /**
     * Reports mandatory template fields whose expected file name is missing from the uploaded
     * columns, as one message per group. Each mandatory field number is translated through tranMap
     * first, so a multi-language field is required as name.<lang> and reported under that name.
     */
    private static void checkMustField(List<String> errMsgs,
                                       List<String> isMustFields,
                                       String entityName,
                                       String messEntityNameKey,
                                       Set<String> localFiledSet,
                                       Map<String, String> tranMap) {
        // A set, so a field listed twice as mandatory is reported once.
        Set<String> lostMustInputFields = new HashSet<>(4);
        if (CollectionUtils.isNotEmpty(isMustFields)){
            for(String isMustField : isMustFields){
                String targetField = tranMap.get(isMustField);
                if (StringUtils.isBlank(targetField)) {
                    targetField = isMustField;
                }
                if(!localFiledSet.contains(targetField)){
                    // The translated name is collected, so the message shows the header expected
                    // in the file rather than the field number.
                    lostMustInputFields.add(targetField);//未填必填字段集合
                }
            }
        }
        String msg;
        // LocalTplCheckUtil_3 carries the entity label, LocalTplCheckUtil_4 omits it; the names
        // are joined by the separator given to Joiner.
        if (lostMustInputFields.size() > 0) {
            if (StringUtils.isNotBlank(messEntityNameKey)) {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("sheet\u9875\u201c%1$s\u201d\u7684\u3010%2$s\u3011\u7cfb\u7edf\u5fc5\u5f55\u5b57\u6bb5\u3010%3$s\u3011\u672a\u5728\u4e0a\u4f20\u6587\u4ef6\u4e2d\u627e\u5230",
                        "LocalTplCheckUtil_3", "hrmp-hies-import"), entityName, messEntityNameKey, Joiner.on("\u3001").join(lostMustInputFields));
            }else {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("Sheet\u9875\u201c%1$s\u201d\u7cfb\u7edf\u5fc5\u5f55\u5b57\u6bb5\u3010%2$s\u3011\u672a\u5728\u4e0a\u4f20\u6587\u4ef6\u4e2d\u627e\u5230",
                        "LocalTplCheckUtil_4", "hrmp-hies-import"), entityName, Joiner.on("\u3001").join(lostMustInputFields));
            }
            errMsgs.add(msg);
        }
    }

    /**
     * Reports uploaded columns that match real fields of the entity but are not importable in the
     * template, records in tranMap the file name of each translated field, and returns this
     * group's template field numbers. Only metadata fields are examined, so an uploaded header
     * matching no field of the entity is not reported here.
     */
    private static Set<String> checkOverLimitField(List<String> errMsgs,
                                              String currLang,
                                              Map<String, IDataEntityProperty> allFields,
                                              List<DynamicObject> tplEntityFields,
                                              String entityName,
                                              String messEntityNameKey,
                                              Set<String> localFiledSet,
                                              Map<String, String> tranMap) {
        // fieldnumber to imptattr for template rows that carry an import attribute; only basedata
        // fields read it below.
        Map<String,String> imptAttrMap =new HashMap<>(8);
        // Collecting into a set drops template rows that repeat a field number.
        Set<String> tplEntityFieldSet = tplEntityFields.stream().map(dyn -> {
            String imptAttr = dyn.getString("imptattr");
            String field = dyn.getString("fieldnumber");
            if (StringUtils.isNotBlank(imptAttr)) {
                imptAttrMap.put(field, imptAttr);
            }
            return field;
        }).collect(Collectors.toSet());//当前模板中实体对应字段集合
        // A set, so each over-limit field is listed once.
        Set<String> overLimitFields = new HashSet<>(4);
        for (Map.Entry<String, IDataEntityProperty> dataEntityProperty : allFields.entrySet()) {
            //判断当前模板字段和系统字段是否符合，如果不符合，错误
            String field = dataEntityProperty.getKey();//当前实体的字段编码
            IDataEntityProperty prop = dataEntityProperty.getValue();
            boolean localFiledContains;
            // A basedata field with an import attribute appears in the file under the name
            // BaseInfoFormatConstant.tran builds from the field, the attribute, the referenced
            // type and whether it is a query property; without the attribute the plain field
            // number is expected.
            if (prop instanceof IBasedataField) {
                String imptAttr = imptAttrMap.get(field);
                if(StringUtils.isNotBlank(imptAttr)){
                    BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField)prop).getComplexType();
                    String targetField = BaseInfoFormatConstant.tran(field, imptAttr,refPropType,prop instanceof IQueryProp );
                    // Recorded even when the file lacks the column, so later checks can translate
                    // template and mandatory fields of this group.
                    tranMap.put(field, targetField);
                    localFiledContains = localFiledSet.contains(targetField);
                }else {
                    localFiledContains = localFiledSet.contains(field);
                }
            } else if (prop instanceof MuliLangTextProp) {
                String targetField = field + "." + currLang;
                tranMap.put(field, targetField);
                localFiledContains = localFiledSet.contains(targetField);
            }else {
                localFiledContains = localFiledSet.contains(field);
            }
            // Only file-has-it, template-lacks-it counts here; a template field missing from the
            // file is an error only if mandatory, in checkMustField.
            boolean tplContains = tplEntityFieldSet.contains(field);
            if (!tplContains && localFiledContains){//上传的文件中有，模板中没有
                overLimitFields.add(field);
            }
        }
        String msg;
        // LocalTplCheckUtil_5 carries the entity label, LocalTplCheckUtil_6 omits it; the message
        // lists metadata field numbers, not the translated file names.
        if (overLimitFields.size() > 0) {
            if (StringUtils.isNotBlank(messEntityNameKey)) {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("sheet\u9875\u201c%1$s\u201d\u7684\u3010%2$s\u3011\u7684\u5b57\u6bb5\u3010%3$s\u3011\u5728\u6a21\u677f\u914d\u7f6e\u4e2d\u672a\u914d\u7f6e\u6210\u53ef\u5bfc\u5165",
                        "LocalTplCheckUtil_5","hrmp-hies-import"), entityName, messEntityNameKey, Joiner.on("\u3001").join(overLimitFields));
            }else {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("Sheet\u9875\u201c%1$s\u201d\u7684\u5b57\u6bb5\u3010%2$s\u3011\u5728\u6a21\u677f\u914d\u7f6e\u4e2d\u672a\u914d\u7f6e\u6210\u53ef\u5bfc\u5165",
                        "LocalTplCheckUtil_6","hrmp-hies-import"), entityName, Joiner.on("\u3001").join(overLimitFields));
            }
            errMsgs.add(msg);
        }
        // Returned untranslated; checkNonTplField translates them again through tranMap.
        return tplEntityFieldSet;
    }

    /**
     * Copies uploaded field headers into localFiledSet and reports each header that occurs more
     * than once, one time per name. localFiledSet must be empty on entry, or earlier names would
     * count as repeats. Example: [a, b, a, a] leaves {a, b} in the set and reports a.
     */
    private static void checkRepeatField(List<String> errMsgs,
                                         String entityName,
                                         String messEntityNameKey,
                                         Collection<String> values,
                                         Set<String> localFiledSet) {
        Set<String> tplRepeatFields = new HashSet<>(4);
        for (String value : values) {
            // Set.add returns false for a name already present, which marks the repeat.
            if (!localFiledSet.add(value)){
                tplRepeatFields.add(value);//上传Excel的字段重复集合
            }
        }
        String msg;
        if (tplRepeatFields.size() > 0) {
            if (StringUtils.isNotBlank(messEntityNameKey)) {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("sheet\u9875\u201c%1$s\u201d\u7684\u3010%2$s\u3011\u5b57\u6bb5\u3010%3$s\u3011\u51fa\u73b0\u91cd\u590d",
                        "LocalTplCheckUtil_7","hrmp-hies-import"), entityName, messEntityNameKey, Joiner.on("\u3001").join(tplRepeatFields));
            }else {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("sheet\u9875\u201c%1$s\u201d\u5b57\u6bb5\u3010%2$s\u3011\u51fa\u73b0\u91cd\u590d",
                        "LocalTplCheckUtil_8","hrmp-hies-import"), entityName, Joiner.on("\u3001").join(tplRepeatFields));
            }
            errMsgs.add(msg);
        }
    }

    /**
     * Walks the field rows in order. A row with pid 0 starts a main entity, and an entity row with
     * a nonzero pid appends "##entry" to the main entity. Field rows are filed under whatever key
     * is current, so row order sets the grouping.
     */
    private static Map<String,List<String>> buildTplInfo(DynamicObjectCollection fieldEntryCollection,
                                                         Map<String, List<DynamicObject>> groupChildEntityMap,
                                                         Map<String,List<String>> isMustGroupChildEntityMap,
                                                         Map<String, List<String>> entityToNonField) {
         // Starts blank, so field rows before the first entity row are grouped under the empty
         // key.
         String childEntity="";
         // Last main entity seen; entry rows attach to it.
         String mainEntity = "";
         for (DynamicObject fieldDyn : fieldEntryCollection){
             boolean isField = fieldDyn.getBoolean("isfield");
             // Field rows that are not importable are dropped entirely, even when marked
             // mandatory, because the mandatory flag is read only inside the import branch.
             if (isField){//有值说明就是字段
                 boolean isImport = fieldDyn.getBoolean("isimport");
                 if (isImport){//选了字段之后才判断是否可导入
                     //有值说明就是嵌套实体，否则就全部是普通字段
                     List<DynamicObject> groupList = groupChildEntityMap.get(childEntity);
                     // The list is created on first use, so every key in groupChildEntityMap has
                     // at least one row.
                     if (CollectionUtils.isEmpty(groupList)){
                         groupList = new ArrayList<>();
                         groupChildEntityMap.put(childEntity,groupList);
                     }
                     groupList.add(fieldDyn);
                     boolean isMustInput = fieldDyn.getBoolean("ismustinput");//系统必填
                     if (isMustInput){
                         List<String> isMustGroupList = isMustGroupChildEntityMap.get(childEntity);
                         if (CollectionUtils.isEmpty(isMustGroupList)){
                             isMustGroupList = new ArrayList<>();
                             isMustGroupChildEntityMap.put(childEntity,isMustGroupList);
                         }
                         // Only the field number is kept for mandatory checks, not the row.
                         isMustGroupList.add(fieldDyn.getString("fieldnumber"));
                     }
                 }
             }else {//意味着选择的实体作为主实体或者嵌套实体
                 long pid = fieldDyn.getLong("pid");
                 // A main-entity row resets the key. Each nested entity row sets it to
                 // main##entry, so sibling entries give main##e1 and main##e2.
                 if (0L == pid){//主实体，初始化childEntity，非主实体追加childEntity（APT##gamfundrelation）
                     // Main-entity rows carry the entity number in childentity, while entry rows
                     // carry it in fieldnumber.
                     mainEntity = fieldDyn.getString("childentity");
                     childEntity = mainEntity;
                     List<String> entrys = new ArrayList<>(4);
                     entrys.add(childEntity);
                     entityToNonField.put(childEntity,entrys);//普通字段（不含单据体字段）的多次代用赋值
                 }else {//封装实体和嵌套实体
                     String entryNumber = fieldDyn.getString("fieldnumber");
                     // An entry row with a blank fieldnumber changes nothing, so its fields stay
                     // under the previous key.
                     if (StringUtils.isNotBlank(entryNumber)) {
                         entityToNonField.get(mainEntity).add(entryNumber);
                         childEntity = mainEntity.concat(SPLIT_KEY).concat(entryNumber);
                     }
                 }
             }
         }

        // Rebuilt from groupChildEntityMap, so it lists only groups with importable fields.
        // Example: {APT:[..], APT##e1:[..]} gives {APT:[APT, e1]}, while {APT##e1:[..]} alone
        // gives {APT:[e1]}.
        entityToNonField.clear();
        // The LinkedHashMap keeps main entities in first-seen order.
        LinkedHashMap<String, List<String>> collect = groupChildEntityMap.entrySet()
                .stream()
                .filter(item -> CollectionUtils.isNotEmpty(item.getValue()))
                .collect(Collectors.groupingBy(item -> item.getKey().split("##")[0],
                        LinkedHashMap::new,
                        Collectors.mapping(item -> {
                            // A key with ## yields the entry number, a bare key yields the main
                            // number itself.
                            String[] split = item.getKey().split("##");
                            return split.length == 2 ? split[1] : split[0];
                        }, Collectors.toList())));
        entityToNonField.putAll(collect);

        // Without mandatory fields a fresh empty map is returned, so neither return path gives
        // null.
        if(MapUtils.isEmpty(isMustGroupChildEntityMap)){
            return new HashMap<>(0);
        }
        // Same grouping applied to the mandatory-field groups; the field lists are dropped and
        // only entity names remain.
        return isMustGroupChildEntityMap.entrySet()
                .stream()
                .filter(item -> CollectionUtils.isNotEmpty(item.getValue()))
                .collect(Collectors.groupingBy(item -> item.getKey().split("##")[0],
                        LinkedHashMap::new,
                        Collectors.mapping(item -> {
                            String[] split = item.getKey().split("##");
                            return split.length == 2 ? split[1] : split[0];
                        }, Collectors.toList())));
    }

    /**
     * Returns LocalTplCheckUtil_9 when the sheets do not carry the expected entities, else an
     * empty string. In multi-sheet mode the first sheetEntityMap value is split on commas and must
     * list as many entities as entityNumbers, starting with the same one; otherwise the sheet
     * count must equal the entity count and the first sheet's entity must equal
     * entityNumbers.get(0). Example: entityNumbers [APT, B] passes with "APT,B" and fails with
     * "B,APT".
     */
    private static String checkEntityAmount(List<String> entityNumbers, Map<String, String> sheetEntityMap,boolean isMESS ) {
        boolean tplMainInfoErr = false;
        if (isMESS){
            Optional<String> firstItem = sheetEntityMap.values().stream().findFirst();
            // No sheet matched any entity.
            if (!firstItem.isPresent()){
                tplMainInfoErr = true;
                log.warn("\u672a\u5339\u914d\u5230\u4efb\u4f55\u5b9e\u4f53");
            }else {
                String mainEntityNumber = firstItem.get();
                String[] uploadFileEntityNumbers = mainEntityNumber.split(",");
                if(uploadFileEntityNumbers.length != entityNumbers.size()){
                    tplMainInfoErr = true;
                    log.warn("\u5b9e\u4f53\u6570\u91cf\u4e0d\u5bf9");
                }else if (!entityNumbers.get(0).equals(uploadFileEntityNumbers[0])){
                    tplMainInfoErr = true;
                    log.warn("\u4e3b\u5b9e\u4f53\u7f16\u7801\u4e0d\u5bf9\uff08\u586b\u5199\u4e0d\u6b63\u786e\u6216\u8005\u4e0d\u662f\u7b2c\u4e00\u4e2a\u6570\u636e\u9875\uff09");
                }
            }
        }else {
            if(sheetEntityMap.size() != entityNumbers.size()){
                tplMainInfoErr = true;
                log.warn("\u5b9e\u4f53\u6570\u91cf\u4e0d\u5bf9");
            }else {
                Optional<String> firstItem = sheetEntityMap.values().stream().findFirst();
                String mainEntityNumber = firstItem.get();
                if (!entityNumbers.get(0).equals(mainEntityNumber)){
                    tplMainInfoErr = true;
                    log.warn("\u4e3b\u5b9e\u4f53\u7f16\u7801\u4e0d\u5bf9\uff08\u586b\u5199\u4e0d\u6b63\u786e\u6216\u8005\u4e0d\u662f\u7b2c\u4e00\u4e2a\u6570\u636e\u9875\uff09");
                }
            }
        }

        if (tplMainInfoErr){
            return ResManager.loadKDString("\u60a8\u4e0a\u4f20\u7684\u6587\u4ef6\u4e2d\u7684\u5b9e\u4f53\u4e0e\u5b50\u5b9e\u4f53\u7684\u5b57\u6bb5\u4e0e\u5f53\u524d\u7cfb\u7edf\u9875\u9762\u914d\u7f6e\u7684\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6309\u7167\u9875\u9762\u63d0\u793a\u5185\u5bb9\u68c0\u67e5\u4fee\u6539\u540e\u91cd\u65b0\u4e0a\u4f20\u3002","LocalTplCheckUtil_9","hrmp-hies-import");
        }
        return "";
    }

    /**
     * Reads each sheet's two header rows from getTemplateValidater: row 0 holds entity headers by
     * column index, row 1 field headers. After checkEntity gives each entity column its group key,
     * each field column is filed under the nearest entity column at or before it. Example: entity
     * headers at columns 0 and 3 with fields at 0 to 4 give fields 0-2 to the first key and 3-4 to
     * the second. Returns the first entity-layout error, else an empty string.
     */
    private static String buildLocalFileInfo(LocalTplReadSheetHandler sheetHandler,
                                             MultiValueMap<String, Object> localEntityFieldMapping,
                                             Map<String, List<String>> entityToNonField,
                                             Map<String, List<String>> entityToMustFillNonField,
                                             boolean isMESS) {
        MultiValueMap<String, Map<Integer, String>> templateValidater = sheetHandler.getTemplateValidater();
        for (Map.Entry<String,List<Map<Integer,String>>> listEntry : templateValidater.entrySet()){

            // Column index to group key for this sheet's entity columns only; a new map per sheet.
            Map<Integer, String> entityIndexMap = new HashMap<>(8);
            List<Map<Integer, String>> value = listEntry.getValue();
            Map<Integer, String> localEntityIndexs = value.get(0);
            // The TreeMap sorts by column index so entities are seen left to right, which the ##
            // key building in checkEntity depends on.
            localEntityIndexs = new TreeMap<>(localEntityIndexs);

            //如果不是mess,校验sheet页名称和当前导入的实体一致性，每个页面只有一个主实体
            //上传模板实体和对应的字段也需要校验（可导入），当模板实体是多个，那么配置的实体必须包含这些实体，且为可导入；字段校验为：上传的字段是当前页面选中实体可导入（isimport）的字段。
            String errMsg = checkEntity(localEntityFieldMapping, entityToNonField,entityToMustFillNonField,localEntityIndexs,entityIndexMap,isMESS);
            if (StringUtils.isNotBlank(errMsg)){
                return errMsg;
            }

            Map<Integer, String> localFields = value.get(1);
            // Sorted so each field follows the entity column it belongs to.
            localFields = new TreeMap<>(localFields);
            String curEntityNumber = "";
            for (Map.Entry<Integer,String> localFieldEntry : localFields.entrySet()){
                Integer localFieldEntryKey = localFieldEntry.getKey();
                String field = localFieldEntry.getValue();
                String localEntityFieldMappingKey = entityIndexMap.get(localFieldEntryKey);
                // An entity column starts a new field collection, stored as the key's second value
                // next to the header text.
                if (StringUtils.isNotBlank(localEntityFieldMappingKey)){
                    Collection<String> fields = new ArrayList<>(8);
                    fields.add(field);
                    curEntityNumber=localEntityFieldMappingKey;
                    localEntityFieldMapping.add(curEntityNumber, fields);
                }else {
                    ((Collection<String>)localEntityFieldMapping.get(curEntityNumber).get(1)).add(field);
                }
            }

        }
        return "";
    }

    /**
     * Builds the expected group keys (all of them, and those with mandatory fields) in main##entry
     * form, turns this sheet's entity headers into group keys while registering header texts in
     * localEntityFieldMapping and columns in entityIndexMap, then compares both through the
     * three-argument checkEntity. In multi-sheet mode every configured main entity and its entries
     * are expected; otherwise only the main entity named in column 0.
     */
    private static String checkEntity(MultiValueMap<String, Object> localEntityFieldMapping,
                                      Map<String, List<String>> entityToNonField,
                                      Map<String,List<String>> entityToMustFillNonField,
                                      Map<Integer, String> localEntityIndexs,
                                      Map<Integer, String> entityIndexMap,
                                      boolean isMESS) {
        List<String> entityToNonFields = new ArrayList<>(8);
        List<String> entityToMustFillNonFields = new ArrayList<>(8);
        List<String> localEntitys = new ArrayList<>(8);
        if (isMESS){
            //多sheet页支持上传多个sheet页（一个主实体对应多个子实体）
            for (Map.Entry<String,List<String>> entry : entityToNonField.entrySet()) {
                String key = entry.getKey();
                entityToNonFields.add(key);
                List<String> value = entry.getValue();
                // Items equal to the key stand for the main entity's own fields and were already
                // added as the bare key.
                value.stream().filter(item -> !key.equals(item)).forEach(item -> entityToNonFields.add(key.concat(SPLIT_KEY).concat(item)));
            }
            for (Map.Entry<String,List<String>> entry : entityToMustFillNonField.entrySet()) {
                String key = entry.getKey();
                entityToMustFillNonFields.add(key);
                List<String> value = entry.getValue();
                value.stream().filter(item -> !key.equals(item)).forEach(item -> entityToMustFillNonFields.add(key.concat(SPLIT_KEY).concat(item)));
            }
        }else {
            //一个sheet页含多个实体
            String curEntityNumber = HIESUtil.getSplitValue(localEntityIndexs.get(0));//取主实体第一个字段

            for (String entry : entityToNonField.get(curEntityNumber)){
                if (entry.equals(curEntityNumber)){
                    entityToNonFields.add(curEntityNumber);
                }else {
                    entityToNonFields.add(curEntityNumber.concat(SPLIT_KEY).concat(entry));
                }

            }

            List<String> mustFields = entityToMustFillNonField.get(curEntityNumber);
            if (CollectionUtils.isNotEmpty(mustFields)){
                for (String entry : mustFields){
                    if (entry.equals(curEntityNumber)){
                        entityToMustFillNonFields.add(curEntityNumber);
                    }else {
                        entityToMustFillNonFields.add(curEntityNumber.concat(SPLIT_KEY).concat(entry));
                    }

                }
            }
        }

        String preEntityNumber = "";
        for (Map.Entry<Integer,String> localFieldEntry : localEntityIndexs.entrySet()){
            // HIESUtil.getSplitValue derives the entity number from the header text; the raw
            // header text is what is stored for messages.
            String curEntityNumber = HIESUtil.getSplitValue(localFieldEntry.getValue());
            List<String> subEntitys = entityToNonField.get(curEntityNumber);
            //存在对应的实体列表代表是主实体，否则代表是子实体，经过这个循环，最后会将主实体和子实体拼接成xxx##xxx
            if (CollectionUtils.isNotEmpty(subEntitys)){
                // Any header whose entity number is a configured main entity starts a new main,
                // even when it follows another main.
                preEntityNumber = curEntityNumber;
                localEntityFieldMapping.add(curEntityNumber, localFieldEntry.getValue());
                entityIndexMap.put(localFieldEntry.getKey(),curEntityNumber);
                localEntitys.add(curEntityNumber);
            }else {
                // Entries attach to the last main column to their left; an entry column before any
                // main column yields ##entry, which matches no expected key, so the final
                // containment check fails.
                String entityKey = preEntityNumber.concat(SPLIT_KEY).concat(curEntityNumber);
                localEntityFieldMapping.add(entityKey, localFieldEntry.getValue());
                entityIndexMap.put(localFieldEntry.getKey(),entityKey);
                localEntitys.add(entityKey);
            }
        }

        return checkEntity(localEntitys, entityToMustFillNonFields, entityToNonFields);
    }

    /**
     * Accepts the sheet's entity keys only if their count lies between the mandatory and
     * configured counts, none repeats, every mandatory key is present and every key is configured;
     * each failure logs the lists and returns LocalTplCheckUtil_9. Example: expected [APT,
     * APT##e1], mandatory [APT##e1], uploaded [APT] passes the counts but fails because APT##e1 is
     * missing.
     */
    private static String checkEntity(List<String> localEntitys,
                                      List<String> entityToMustFillNonFields,
                                      List<String> entityToNonFields) {
        Set<String> result;

        // The count checks are a quick reject; the set checks below decide exact membership.
        boolean isLessMustEntityNum = localEntitys.size() < entityToMustFillNonFields.size();
        boolean isOverEntityNum = localEntitys.size() > entityToNonFields.size();
        if (isLessMustEntityNum || isOverEntityNum){//选中的实体不可能小于系统必选实体数量，不可能大于配置的实体总数量
            log.warn("\u5339\u914d\u5fc5\u987b\u5b9e\u4f53\u6570\u5c0f\u4e8e\u5fc5\u9009\u5b9e\u4f53\u6570\u6216\u8005\u5339\u914d\u5b9e\u4f53\u6570\u5927\u4e8e\u6a21\u677f\u603b\u5b9e\u4f53\u6570\uff0c\u6a21\u677f\u88ab\u7be1\u6539 entityToMustFillNonFields:{} entityToNonFields:{} localEntitys:{}",entityToMustFillNonFields,entityToNonFields,localEntitys);
            return ResManager.loadKDString("\u60a8\u4e0a\u4f20\u7684\u6587\u4ef6\u4e2d\u7684\u5b9e\u4f53\u4e0e\u5b50\u5b9e\u4f53\u7684\u5b57\u6bb5\u4e0e\u5f53\u524d\u7cfb\u7edf\u9875\u9762\u914d\u7f6e\u7684\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6309\u7167\u9875\u9762\u63d0\u793a\u5185\u5bb9\u68c0\u67e5\u4fee\u6539\u540e\u91cd\u65b0\u4e0a\u4f20\u3002","LocalTplCheckUtil_9","hrmp-hies-import");
        }
        result = new HashSet<>(localEntitys);
        // A set smaller than the list means the same entity key appears twice on this sheet.
        if (result.size() != localEntitys.size() ){
            log.warn("\u5b58\u5728\u91cd\u590d\u7684\u5b9e\u4f53\uff0c\u6a21\u677f\u88ab\u7be1\u6539 localEntitys:{} distinct result:{}",localEntitys,result);
            return ResManager.loadKDString("\u60a8\u4e0a\u4f20\u7684\u6587\u4ef6\u4e2d\u7684\u5b9e\u4f53\u4e0e\u5b50\u5b9e\u4f53\u7684\u5b57\u6bb5\u4e0e\u5f53\u524d\u7cfb\u7edf\u9875\u9762\u914d\u7f6e\u7684\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6309\u7167\u9875\u9762\u63d0\u793a\u5185\u5bb9\u68c0\u67e5\u4fee\u6539\u540e\u91cd\u65b0\u4e0a\u4f20\u3002","LocalTplCheckUtil_9","hrmp-hies-import");
        }

        // Mandatory keys minus uploaded keys; anything left is missing from the sheet.
        result = new HashSet<>(entityToMustFillNonFields);
        result.removeAll(localEntitys);
        if(result.size()>0){
            log.warn("\u5339\u914d\u5fc5\u987b\u5b9e\u4f53\u6570\u5c0f\u4e8e\u5fc5\u9009\u5b9e\u4f53\u6570\uff0c\u6a21\u677f\u88ab\u7be1\u6539 entityToMustFillNonFields:{} localEntitys:{}  nonMatchEntitys:{}",entityToMustFillNonFields,localEntitys,result);
            return ResManager.loadKDString("\u60a8\u4e0a\u4f20\u7684\u6587\u4ef6\u4e2d\u7684\u5b9e\u4f53\u4e0e\u5b50\u5b9e\u4f53\u7684\u5b57\u6bb5\u4e0e\u5f53\u524d\u7cfb\u7edf\u9875\u9762\u914d\u7f6e\u7684\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6309\u7167\u9875\u9762\u63d0\u793a\u5185\u5bb9\u68c0\u67e5\u4fee\u6539\u540e\u91cd\u65b0\u4e0a\u4f20\u3002","LocalTplCheckUtil_9","hrmp-hies-import");
        }

        // Uploaded keys minus configured keys; anything left was not selected on the page.
        result = new HashSet<>(localEntitys);
        result.removeAll(entityToNonFields);
        if(result.size()>0){
            log.warn("\u672c\u5730\u6a21\u677f\u5b9e\u4f53\u8ddf\u6a21\u677f\u8981\u6c42\u7684\u4e0d\u4e00\u81f4\uff0c\u6a21\u677f\u88ab\u7be1\u6539 entityToNonFields:{} localEntitys:{}  nonMatchEntitys:{}",entityToNonFields,localEntitys,result);
            return ResManager.loadKDString("\u60a8\u4e0a\u4f20\u7684\u6587\u4ef6\u4e2d\u7684\u5b9e\u4f53\u4e0e\u5b50\u5b9e\u4f53\u7684\u5b57\u6bb5\u4e0e\u5f53\u524d\u7cfb\u7edf\u9875\u9762\u914d\u7f6e\u7684\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6309\u7167\u9875\u9762\u63d0\u793a\u5185\u5bb9\u68c0\u67e5\u4fee\u6539\u540e\u91cd\u65b0\u4e0a\u4f20\u3002","LocalTplCheckUtil_9","hrmp-hies-import");
        }
        return "";
    }

    /**
     * Reverse lookup by value: every entry is scanned, so the last matching key wins, and null is
     * returned when no value matches.
     */
    private static String getMapKey(Map<String, String> map, String value) {
        String key = null;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                key = entry.getKey();
            }
        }
        return key;
    }
}
