/*
 * Carries the settings shared by the validation steps of one import: template, required fields,
 * per-entity formatting and range rules, uniqueness keys, cell index maps and the cache of
 * looked-up reference data. Setup code fills it through setters, and validators read it through
 * getters, most of them keyed by entity number. Several per-entity getters read their map without
 * a null check, so the matching setter must run before the first read. clone gives each batch its
 * own object while keeping the same underlying maps and BaseDataContainer.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.hr.impt.core.init.ImportStart;

public class DataValidateParams implements Cloneable {
    /**
     * 是否删除模板
     */
    private final boolean isDeleteTemplate;
    /**
     * 串行or并行处理
     */
    private boolean serialModel;
    /**
     * 导入模板
     */
    private DynamicObject tpl;

    /**
     * 单据体映射的实体标识及其必填的物理字段
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;

    /**
     * 基础资料类型字段包容器
     */
    private BaseDataContainer baseDataContainer;

    /**
     * 数据规则校验
     * 行1：实体标识-分录key  行2：状态权限    values：公式
     * 主实体状态：view  edit
     * 分录key为EMPTY时，为主实体
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript;

    /**
     * 需要格式化的手机号
     * 行-实体标识 列-物理字段, 行为空时为主业务实体标识
     */
    private Map<String, List<String>> needFormatTelFields;

    /**
     * 需要格式化的邮箱
     * 行-实体标识 列-物理字段, 行为空时为主业务实体标识
     */
    private Map<String, List<String>> needFormatEmailFields;

    /**
     * 日期范围字段
     * 行-实体标识 列，值: key-起始日期 value-结束日期
     */
    private Map<String, Map<String, String>> dateRangeFields;
    /**
     * Per-entity maps like dateRangeFields, filled by setTimeRangeFields and setMarksMap and read
     * back by entity number.
     */
    private Map<String, Map<String, String>> timeRangeFields;
    private Map<String, Map<String, String>> marksMap;

    /**
     * 地区码、国家、地区枚举
     * key 地区编码  value 国家 地区
     */
    private Map<String, String> countryToAreaCode;

    /**
     * 是否需要管控原则
     * key-实体标识
     */
    private Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();

    /**
     * 单据体唯一性校验字段映射
     * key-实体标识 value-唯一性校验字段物理标识
     */
    private Map<String, List<String>> uniqueKeyFieldsMap;

    /**
     * key-实体标识 value-非字段权限物理字段
     */
    private Map<String, Set<String>> nonFieldPermMap;

    /**
     * 实体标识到-编号的键值对
     * key - 实体标识 value - 编号key
     */
    private Map<String, String> entityToNumberKey;

    /**
     * key 实体编码
     * value:Cell的index - 索引从0开始
     */
    private Map<String, Map<String, String>> cellIndexOfEntities;

    /**
     * 反查出副本名称所需要的Cell index
     * key 实体编码
     * value:Cell的index - 索引从0开始
     */
    private Map<String, Map<String, String>> cellNameIndexOfEntities;

    /**
     * 模板字段默认值
     */
    private JSONObject tplFieldDefValue;
    /**
     * 导入开始类，不通过前端相关的方法可通过此对象调用通用的方法
     */
    private ImportStart importStart;

    /**
     * 是否查询禁用的基础资料
     */
    private boolean allowDisableData = false;

    /**
     * 自定义参数，用于业务特殊场景获取前端的自定义参数
     */
    private Object customParam;

    /**
     * 记录核对重复数据值
     */
    private Map<String, Map<String, String>> f7ExtUniqueValMap;
    /**
     * 记录数据范围字段对应组织字段的值
     */
    private Map<String, String> entityExtUniqueValMap;


    /**
     * The delete-template flag is fixed here and has no setter. Every other setting starts null or
     * false, except isBaseDataCtrlMap, which starts as an empty map.
     */
    public DataValidateParams(boolean isDeleteTemplate) {
        this.isDeleteTemplate = isDeleteTemplate;
    }

    /**
     * Throws NullPointerException if setCellIndexOfEntities was never called, and returns null for
     * an entity not in the map.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {
        return cellIndexOfEntities.get(entityNum);

    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> indexOfEntity) {
        this.cellIndexOfEntities = indexOfEntity;

    }

    /**
     * Same contract as getCellIndexOfEntities, using the map given to setCellNameIndexOfEntities.
     */
    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        return cellNameIndexOfEntities.get(entityNum);

    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> indexNameOfEntity) {
        this.cellNameIndexOfEntities = indexNameOfEntity;
    }

    public boolean isDeleteTemplate() {
        return isDeleteTemplate;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {
        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }

    public Map<String, Boolean> getIsBaseDataCtrlMap() {
        return isBaseDataCtrlMap;
    }

    public void setIsBaseDataCtrlMap(Map<String, Boolean> isBaseDataCtrlMap) {
        this.isBaseDataCtrlMap = isBaseDataCtrlMap;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    /**
     * The container caches looked-up data and is held by reference, so every clone of these params
     * reads and writes the same cache.
     */
    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Reads the map directly, so calling this before any setNeedFormatTelFields throws
     * NullPointerException. An entity never set returns null.
     */
    public List<String> getNeedFormatTelFields(String entityNum) {
        return needFormatTelFields.get(entityNum);
    }

    /**
     * Creates the map on first use, then stores or replaces the list for this entity. The other
     * per-entity setters below follow the same pattern.
     */
    public void setNeedFormatTelFields(String entityNum, List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null) {
            this.needFormatTelFields = new HashMap<>();
        }
        this.needFormatTelFields.put(entityNum, needFormatTelFields);
    }

    /**
     * Same as getNeedFormatTelFields: throws before the first setNeedFormatEmailFields and returns
     * null for an unknown entity.
     */
    public List<String> getNeedFormatEmailFields(String entityNum) {
        return needFormatEmailFields.get(entityNum);
    }

    public void setNeedFormatEmailFields(String entityNum, List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new HashMap<>();
        }
        this.needFormatEmailFields.put(entityNum, needFormatEmailFields);
    }

    public BOSExpression getEntity2DataRuleScript(String entityNum, String permissionStatus) {
        // Looks up the Guava Table cell for this entity and permission status. It returns null
        // when that cell holds no expression and throws NullPointerException if the table was
        // never set.
        return entity2DataRuleScript.get(entityNum, permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    public Set<String> getNonFieldPermMap(String entityNum) {
        // An empty set comes back only while no entity has been registered. Once any
        // setNonFieldPermMap call has run, an unregistered entity yields null instead, so callers
        // must handle both results.
        if (nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    public void setNonFieldPermMap(String entityKey, Set<String> nonFieldPermProps) {
        if (this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityKey, nonFieldPermProps);
    }

    public Map<String, String> getDateRangeFields(String entityNum) {
        // Throws NullPointerException before the first setDateRangeFields, and returns null for an
        // entity never set.
        return dateRangeFields.get(entityNum);
    }

    public void setDateRangeFields(String entityNum, Map<String, String> dateRangeFields) {
        if (this.dateRangeFields == null) {
            this.dateRangeFields = new HashMap<>();
        }
        this.dateRangeFields.put(entityNum, dateRangeFields);
    }

    public Map<String, String> getTimeRangeFields(String entityNum) {
        // Throws NullPointerException before the first setTimeRangeFields.
        return timeRangeFields.get(entityNum);
    }

    public void setTimeRangeFields(String entityNum, Map<String, String> timeRangeFields) {
        if (this.timeRangeFields == null) {
            this.timeRangeFields = new HashMap<>();
        }
        this.timeRangeFields.put(entityNum, timeRangeFields);
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(ImportStart importStart) {
        this.importStart = importStart;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public Map<String, String> getMarksMap(String entityNum) {
        // Throws NullPointerException before the first setMarksMap, and returns null for an entity
        // never set.
        return marksMap.get(entityNum);
    }

    public void setMarksMap(String entityNum, Map<String, String> marksMap) {
        if (this.marksMap == null) {
            this.marksMap = new HashMap<>();
        }
        this.marksMap.put(entityNum, marksMap);
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, Map<String, String>> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }

    public Map<String, String> getEntityToNumberKey() {
        return entityToNumberKey;
    }

    public void setEntityToNumberKey(Map<String, String> entityToNumberKey) {
        this.entityToNumberKey = entityToNumberKey;
    }

    /**
     * A shallow copy: it shares every table with this one, so a batch can set its own plug-in
     * maps without changing those of another batch.
     */
    @Override
    public DataValidateParams clone() {
        // super.clone copies each field reference, including the final delete flag. A setter that
        // replaces a whole field affects only the copy it is called on. Per-entity setters,
        // however, put into the map that both copies hold once that map exists. A map still null
        // at clone time is created separately in each copy.
        try {
            return (DataValidateParams) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here. The exception
            // is wrapped only because the checked exception must be handled.
            throw new IllegalStateException(e);
        }
    }
}
