/*
 * Event arguments passed after import data packets are turned into dynamic objects. They carry the
 * source ImportBillData list, the resulting objects grouped under String keys, and a map-based
 * form of those groups for multi-value edits. The helper builds an index from primary key to
 * packet, so a plugin can go from a key back to its source packet.
 */
package kd.hr.impt.common.plugin;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包转为动态对象后事件参数
 */
@SdkPublic(scriptName = "数据包转为动态对象后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterConvertDynamicObjectsEventArgs extends ImportBaseEventArgs {


    private static final long serialVersionUID = 7068020882354620055L;
    /**
     * 数据包
     */
    private List<ImportBillData> importBillDatas;

    /**
     * 动态实体组
     */
    private Map<String, DynamicObject[]> dynamicObjects;
    /**
     * 动态实体组，修改为多值用
     */
    private Map<String, List<Map<String, Object>>> mutilDynamicObjects;

    /**
     * Only the context is passed on; the three fields stay null until set.
     */
    public AfterConvertDynamicObjectsEventArgs(ImportContext context) {
        super(context);
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, List<Map<String, Object>>> getMutilDynamicObjects() {
        return mutilDynamicObjects;
    }

    public void setMutilDynamicObjects(Map<String, List<Map<String, Object>>> mutilDynamicObjects) {
        this.mutilDynamicObjects = mutilDynamicObjects;
    }

    /**
     * 初始化dto的id 与bill 的映射关系
     */
    public Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
        // Sized to the list so the map need not grow while filling, and a null list fails here.
        // Keys are each item's getPkId(), and on duplicate keys the later item wins: packets A(pk
        // 1), B(pk 2), C(pk 1) give {1: C, 2: B}.
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        tempBilldatas.forEach(item -> idAndbillDataMap.put(item.getPkId(), item));
        return idAndbillDataMap;
    }
}
