/*
 * Holds what is needed to look up the rows behind one imported reference field and turns it into
 * query filters. Import values are stored per row through putWhere. getQFiltrs then builds one
 * OR-ed filter over the values that BaseDataContainer does not already hold, followed by the
 * default filters for the referenced entity. The basic filter is built once and cached, so the
 * entity type and where conditions must be set before the first call. getBDRefPermQFilters fetches
 * a data-permission filter and widens the select fields so the queried rows carry the columns that
 * filter tests.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料字段的一些解析后保存信息包装
 * <p>
 * 保存基础资料完全限定名称下的数据过滤参数
 */
public class BaseDataWrapping {
    private final IBasedataField prop;// 字段属性

    private MainEntityType entityType;
    private String baseDataEntityNum;

    private boolean isBaseDataCtrl = false;// 是否需要管控原则
    private boolean isHRPersonProp = false;// 是否是人员类型

    private boolean allowDisableData = false;// 是否可以查询禁用数据。

    private Set<Object> useOrgValue; // 使用组织
    private String useOrgFieldKey; // 使用组织字段
    private String useOrgEntityNum;// 使用组织实体标识

    private Map<Object, Map<String, Object>> whereMap = new HashMap<>();// 封装条件参数查询，where条件中map key是默认的null，map key是子表@Row多值下的行号

    private List<Map<String, Object>> sourceCondition = new LinkedList<>();// 封装映射条件 k-物理字段名 v-字段取值

    private Set<String> selectFields;// 查询字段 用于基础资料的查询

    private QFilter basicQFilter;

    /**
     * 若为分录字段，分录标识，否则为空
     * <p>单据体面板时：为当前分录实体标识；</p>
     * <p>列表时：为分录字段标识。</p>
     */
    private String entryPropName;

    /**
     * The select set is kept by reference, not copied, so fields added later by
     * getBDRefPermQFilters also appear in the caller's set.
     */
    public BaseDataWrapping(IBasedataField prop, Set<String> selectFields) {
        this.prop = prop;
        if (prop instanceof IQueryProp) {
            this.isHRPersonProp = true;
        }
        this.selectFields = selectFields;
    }

    public void putWhere(Object key, JSONObject jsonObject) {
        // Round-tripping through a JSON string stores a plain Map detached from the given
        // JSONObject, so later changes to that object do not reach the stored condition. Using the
        // same key again replaces its previous condition.
        whereMap.put(key, JSON.parseObject(jsonObject.toJSONString(), Map.class));
    }

    public IBasedataField getProp() {
        return prop;
    }

    public Map<Object, Map<String, Object>> getWhereMap() {
        return whereMap;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isBaseDataCtrl() {
        return isBaseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        isBaseDataCtrl = baseDataCtrl;
    }

    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    public void setUseOrgValue(Object useOrgValue) {
        // The set is created on the first call even when the value is skipped, so after any call
        // getUseOrgValue is non-null.
        if (this.useOrgValue == null) {
            this.useOrgValue = new HashSet<>();
        }

        // Null values and values whose string form is blank, such as "" or "  ", are not added.
        // Duplicates collapse because the values are kept in a set.
        if (useOrgValue != null && StringUtils.isNotBlank(String.valueOf(useOrgValue))) {
            this.useOrgValue.add(useOrgValue);
        }
    }

    public String getUseOrgEntityNum() {
        return useOrgEntityNum;
    }

    public void setUseOrgEntityNum(String useOrgEntityNum) {
        this.useOrgEntityNum = useOrgEntityNum;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public QFilter[] getQFiltrs(BaseDataContainer baseDataContainer) {
        List<QFilter> qFilters = new ArrayList<>();

        // 基础过滤Filter，多个whereMap则解析为or条件
        QFilter qFilter = getBasicQFilter(baseDataContainer);
        // Null means no filter was built, which happens when whereMap is empty or every value is
        // already cached; the caller then gets null rather than an empty array.
        if (qFilter == null) {
            return null;
        }
        qFilters.add(qFilter);

        // 根据获取查询基础资料的参照字段的实体主键，封装默认过滤条件
        List<QFilter> defaultQFilter = ImportServiceHelper.getDefaultQFilter(this.prop.getBaseEntityId(), this.allowDisableData);
        if (defaultQFilter.size() > 0) {
            qFilters.addAll(defaultQFilter);
        }

        return qFilters.toArray(new QFilter[0]);
    }

    private QFilter buildBasicQFilter(BaseDataContainer baseDataContainer) {
        QFilter qFilter = null;
        for (Map.Entry<Object, Map<String, Object>> entry : whereMap.entrySet()) {
            QFilter qFilterTemp = null;
            // Rows whose value is already cached under this entity, base-data entity and field are
            // left out, so only unresolved rows are queried. This reads entityType, so it must be
            // set first.
            if (baseDataContainer.getBaseDataDy(this.entityType.getName(), this.getBaseDataEntityNum(), this.getProp().getName(), entry.getKey()) == null) {
                for (Map.Entry<String, Object> entryTemp : entry.getValue().entrySet()) {
                    String key = entryTemp.getKey();
                    // Keys beginning with "$" are skipped and never become filter conditions.
                    if (key.startsWith("$")) {
                        continue;
                    }
                    //人员查询类型字段需加person.前缀
                    key = getHRControlQueryKey(key);
                    Object val = entryTemp.getValue();
                    // When the row key is a Long, each value is taken to be a String and parsed to
                    // a long. A non-String value throws ClassCastException and a non-numeric one
                    // throws NumberFormatException.
                    if(entry.getKey() instanceof Long){
                        val = Long.parseLong( (String)entryTemp.getValue());
                    }
                    if (qFilterTemp == null) {
                        qFilterTemp = new QFilter(key, "=", val);
                        continue;
                    }
                    qFilterTemp.and(new QFilter(key, "=", val));
                }
                // Conditions within a row are AND-ed and rows are OR-ed. For example, rows
                // {number:"A1", name:"X"} and {number:"B2"} give (number="A1" AND name="X") OR
                // (number="B2").
                qFilter = qFilter == null ? qFilterTemp : qFilter.or(qFilterTemp);
            }
        }
        return qFilter;
    }

    //人员查询类型字段，除id外查询字段加person.前缀
    public String getHRControlQueryKey(String key) {
        if (this.prop instanceof IQueryProp) {
            String baseEntityId = this.prop.getBaseEntityId();
            if("hrpi_depempf7query".equals(baseEntityId)||"hrpi_employeef7query".equals(baseEntityId)) {
                // Only those two query entities get the prefix, and "id" in any case is left
                // alone, so "number" becomes "person.number" while "ID" is unchanged.
                if (!key.equalsIgnoreCase("id")) {
                    key = "person." + key;
                }
            }
        }
        return key;
    }

    /**
     * 特定基础资料数据权限
     * @return 数据权限
     */
    public QFilter getBDRefPermQFilters() {
        String filed = prop.getName();
        String bizAppId = DataValidateServiceHelper.getBizAppId(entityType.getName());
        // BD数据权限
        QFilter result = DataValidateServiceHelper.
                getDataRuleForBdProp(entityType.getName(), bizAppId, filed, "47150e89000000ac");
        // The filter's own property and the property of each nested filter are added to
        // selectFields, so the fetched rows hold every column the rule tests. selectFields must be
        // non-null and modifiable when a filter comes back.
        if (result != null) {
            selectFields.add(result.getProperty());
            result.getNests(true).forEach(ob ->selectFields.add(ob.getFilter().getProperty()));
        }
        return result;
    }

    public QFilter getBasicQFilter(BaseDataContainer baseDataContainer) {
        // Only a non-null result is cached, so a null build runs again on the next call. A
        // non-null filter stays fixed even if whereMap or the container change later, until
        // setBasicQFilter replaces it.
        if (this.basicQFilter == null) {
            this.basicQFilter = buildBasicQFilter(baseDataContainer);
        }
        return basicQFilter;
    }

    public void setBasicQFilter(QFilter qFilter) {
        this.basicQFilter = qFilter;
    }

    public String getEntryPropName() {
        return entryPropName;
    }

    public void setEntryPropName(String entryPropName) {
        this.entryPropName = entryPropName;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public boolean isHRPersonProp() {
        return isHRPersonProp;
    }

    public String getUseOrgFieldKey() {
        return useOrgFieldKey;
    }

    public void setUseOrgFieldKey(String useOrgFieldKey) {
        this.useOrgFieldKey = useOrgFieldKey;
    }
}
