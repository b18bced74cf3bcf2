/*
 * Splits converted dynamic objects by operation type. afterConvertDynamicObjects uses each
 * object's primary key to find its ImportBillData and splits the "default" group into "new" and
 * "update" groups. beforeCallOperation reads the current group name, swaps the submit operation
 * for the "update" group, and logs the numbers in each group.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 转换动态实体后按OP类型重新分组的插件
 */
public class DemoAfterConvertDynamicObjectsEventPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(DemoAfterConvertDynamicObjectsEventPlugin.class);

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // Maps each primary key to its bill data, so every converted object can be matched to the
        // row it came from.
        Map<Object, ImportBillData> map = args.initIdAndbillDataMap(args.getImportBillDatas());
        Map<String, DynamicObject[]> newMap = new HashMap<>();
        Map<String, List<DynamicObject>> tempMap = new HashMap<>();
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        // Only the "default" group is read. Objects whose op type is neither new nor update are
        // dropped from the result, and a key missing from map gives a null billData, which then
        // throws.
        for (DynamicObject dy : dynamicObjects.get("default")) {
            ImportBillData billData = map.get(dy.getPkValue());
            //OP类型分组
            if ("new".equalsIgnoreCase(billData.getOpType())) {
                List<DynamicObject> newdys = tempMap.computeIfAbsent("new", val -> new LinkedList<>());
                newdys.add(dy);
            } else if ("update".equalsIgnoreCase(billData.getOpType())) {
                List<DynamicObject> updatedys = tempMap.computeIfAbsent("update", val -> new LinkedList<>());
                updatedys.add(dy);
            }
        }
        // Only groups that received objects get an entry; for example, 3 new rows and 0 update
        // rows give a single "new" group of 3.
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = tempMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            newMap.put(next.getKey(), next.getValue().toArray(new DynamicObject[0]));
        }
        //重新设置动态实体DynamicObject[]数据
        args.setDynamicObjects(newMap);
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        //当组类型为update时，改变单据操作标识
        Map<String, String> submitOPs = args.getSubmitOPs();
        switch (args.getGroupName()) {
            case "update":
                // Replaces the value of the first submit-op entry with "donothing_update". With
                // several entries, the one chosen depends on the map's iteration order, and an
                // empty map makes get() throw.
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "donothing_update");
                break;
            default:
                break;
        }
        //测试每组动态实体单号
        StringBuilder str = new StringBuilder(args.getGroupName());
        str.append(":");
        for (Object obj : args.getDynamicObjects()) {
            DynamicObject dy = (DynamicObject) obj;
            String num = dy.getString("number");
            str.append(num).append(",");
        }
        LOGGER.error("afterConvertDynamicObjects_str:" + str.toString());
    }
}
