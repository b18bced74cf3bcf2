/*
 * Caches lookup results for one import's validation in thread-safe nested maps, so values resolved
 * once are reused instead of queried again. Reference-field rows go into a two-level table keyed
 * first by a joined string and then by the imported value. Permission data goes into further
 * tables keyed by entity and then by field or organization. Callers fill a cache with an add or
 * set method and read it back with the matching get method, which returns null when nothing was
 * stored. Getters for whole tables return the live maps, so changes made through them are seen by
 * every holder of this container.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataContainer {

    // 参照型字段的值合集
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, List<DynamicObject>>> basedataTable = new ConcurrentHashMap<>(16);

    // 某些根据ID直接反查时使用,参照型字段的值合集
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, List<DynamicObject>>> basedataIdTable = new ConcurrentHashMap<>(16);
    //某些需要反比较的场景需要
    private ConcurrentHashMap<Object, DynamicObject> existsEntityDyMap;
    //校验失败单据的字段值
    private ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues;

    // 全局权限BU
    private Map<String, List<Long>> permBUMap = Maps.newConcurrentMap();

    // 数据级权限值
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Set<Long>>> dataRulePermBasedataTable = new ConcurrentHashMap<>(16);

    // 管控原则的值
    private ConcurrentHashMap<String, ConcurrentHashMap<Long, List<Long>>> controlledBDPermTable = new ConcurrentHashMap<>(16);

    // 主数据组织权限map
    private ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm;

    private ConcurrentHashMap<String, Long> adminDivisionMap;

    /**
     * Four maps are made here and the others at their declarations, so every map starts empty and
     * non-null. Only the setters for the failed-values, main-org and admin-division maps can later
     * swap in another map or null.
     */
    public BaseDataContainer() {
        this.existsEntityDyMap = new ConcurrentHashMap<>(16);
        this.validateFailedBillDataFieldVaues = new ConcurrentHashMap<>(16);
        this.mainOrgPerm = new ConcurrentHashMap<>(16);
        this.adminDivisionMap = new ConcurrentHashMap<>(16);
    }

    // 从值合集里获取参照类型基础资料.
    public List<DynamicObject> getBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue) {
        // The outer key joins the three names with "&", so entity "bill", base entity "org" and
        // field "dept" give "bill&org&dept". The inner map is keyed by the raw imported value.
        // Null comes back both when the field was never cached and when this value was never
        // stored. Once the field's map exists, a null importValue throws NullPointerException
        // because ConcurrentHashMap rejects null keys.
        ConcurrentHashMap<Object, List<DynamicObject>> map = this.basedataTable.get(entityNumber + "&"+baseEntityId+"&" + fieldId);
        if (map == null) {
            return null;
        }
        return map.get(importValue);
    }

    public void addBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue, List<DynamicObject> newDynamicObjects) {
        // Null or empty results are never stored, so a value that found no rows keeps reading as
        // null from getBaseDataDy and is queried again next time.
        if (newDynamicObjects == null || newDynamicObjects.size() == 0) {
            return;
        }
        ConcurrentHashMap<Object, List<DynamicObject>> map = this.basedataTable.get(entityNumber + "&"+baseEntityId+"&" + fieldId);
        // The plain get is a fast path. computeIfAbsent then makes concurrent callers share one
        // inner map instead of each creating its own and losing entries.
        if (map == null) {
            map = this.basedataTable.computeIfAbsent(entityNumber + "&"+baseEntityId+"&" + fieldId, val -> new ConcurrentHashMap<>(16));
        }
        // A later call for the same value replaces the earlier list rather than merging with it.
        map.put(importValue, newDynamicObjects);
    }

    // 用于判断导入数据权限
    public List<Long> getPermBU(String entityId) {
        return this.permBUMap.get(entityId);
    }

    public void setPermBU(String entityNumber, List<Long> permBU) {
        this.permBUMap.put(entityNumber, permBU);
    }

    public Set<Long> getDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, String fieldNum) {
        ConcurrentHashMap<String, Set<Long>> map = this.dataRulePermBasedataTable.get(parentEntityNum);
        if (map == null) {
            return null;
        }
        // The inner key joins base-data entity and field with "#", for example "org#dept", inside
        // the map of the parent entity.
        return map.get(baseDataEntityNum + "#" + fieldNum);
    }

    public void addDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, String fieldNum, Set<Long> dataRulePermBasedata) {
        ConcurrentHashMap<String, Set<Long>> map = this.dataRulePermBasedataTable.get(parentEntityNum);
        if (map == null) {
            map = this.dataRulePermBasedataTable.computeIfAbsent(parentEntityNum, val -> new ConcurrentHashMap<>(16));
        }
        // Replaces any set stored for the same entity and field. A null set throws
        // NullPointerException because ConcurrentHashMap rejects null values.
        map.put(baseDataEntityNum + "#" + fieldNum, dataRulePermBasedata);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Set<Long>>> getAllDataRulePermBasedata() {
        return this.dataRulePermBasedataTable;
    }

    public List<Long> getControlledBDPermTable(String entityNumber, Long useOrgId) {
        ConcurrentHashMap<Long, List<Long>> map = this.controlledBDPermTable.get(entityNumber);
        if (map == null) {
            return null;
        }
        return map.get(useOrgId);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Long, List<Long>>> getAllControlledBDPermTable() {
        return this.controlledBDPermTable;
    }

    public void setControlledBDPermTable(String entityNumber, Long useOrgId, List<Long> controlledBD) {
        ConcurrentHashMap<Long, List<Long>> map = this.controlledBDPermTable.get(entityNumber);
        if (map == null) {
            map = this.controlledBDPermTable.computeIfAbsent(entityNumber, val -> new ConcurrentHashMap<>(16));
        }
        map.put(useOrgId, controlledBD);
    }

    // 从值合集里获取参照类型基础资料. 根据ID直接反查
    public List<DynamicObject> getBasedataIdTable(String basedataEntityNum, Object id) {
        // The outer key is the bare entity number with no "&" joins, and the id is the inner key.
        // A null entity number returns null instead of throwing.
        if (basedataEntityNum == null) {
            return null;
        }
        ConcurrentHashMap<Object, List<DynamicObject>> map = this.basedataTable.get(basedataEntityNum);
        if (map == null) {
            return null;
        }
        return map.get(id);
    }

    public void setBasedataIdTable(String basedataEntityNum, Object id, List<DynamicObject> dy) {
        // A null entity number is ignored. Unlike addBaseDataDy, a null list is not filtered out,
        // so it makes the put throw NullPointerException.
        if (basedataEntityNum == null) {
            return;
        }
        ConcurrentHashMap<Object, List<DynamicObject>> map = this.basedataTable.get(basedataEntityNum);
        if (map == null) {
            map = this.basedataTable.computeIfAbsent(basedataEntityNum, val -> new ConcurrentHashMap<>(16));
        }
        map.put(id, dy);
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return this.existsEntityDyMap;
    }

    public void addExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
        // Merges into the existing map, with entries from the argument replacing ones under the
        // same key. A null key or value in the argument throws NullPointerException.
        this.existsEntityDyMap.putAll(existsEntityDyMap);
    }

    public ConcurrentHashMap<String, Map<Object, Object>> getValidateFailedBillDataFieldVaues() {
        return validateFailedBillDataFieldVaues;
    }

    public void setValidateFailedBillDataFieldVaues(ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues) {
        this.validateFailedBillDataFieldVaues = validateFailedBillDataFieldVaues;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, List<DynamicObject>>> getBasedataTable() {
        return basedataTable;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, List<DynamicObject>>> getBasedataIdTable() {
        return basedataIdTable;
    }

    public ConcurrentHashMap<String, Map<Object, Boolean>> getMainOrgPerm() {
        return mainOrgPerm;
    }

    public void setMainOrgPerm(
            ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm) {
        this.mainOrgPerm = mainOrgPerm;
    }

    public Map<String, Long> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    public void setAdminDivisionMap(ConcurrentHashMap<String, Long> adminDivisionMap) {
        this.adminDivisionMap = adminDivisionMap;
    }
}
