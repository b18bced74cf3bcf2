/*
 * Turns whole-bill import rows into the per-entity objects that are saved in one batch. Each
 * bill's data maps an entity key to either one JSON object or a JSON array of rows.
 * splitImportBillData breaks it into one child per object or per array element, each tagged with
 * the bill's primary key. Depending on importtype, children become blank-based new objects or are
 * written onto loaded existing objects. They are then regrouped by main primary key into one map
 * per bill, holding "id" and the objects of each entity. A bill with any failed child is left out
 * of the result, and its failures are written to the import log.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ChildImportBillData;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

/**
 * 界面上整单数据转换DynamicObject对象，并批量更新或者新增
 */
public class CombineDataConvertDynamicObject extends DataConvertDynamicObject {

    private static final Log LOGGER = LogFactory.getLog(CombineDataConvertDynamicObject.class);

    /**
     * 构造方法
     *
     * @param importStart
     * @param dispatcher
     */
    public CombineDataConvertDynamicObject(ImportStart importStart, InstoreDispatcher dispatcher) {
        super(importStart, dispatcher);
    }

    /**
     * 将getData()数据转成标准Entity动态对象
     * @param tempBilldatas
     * @param blankDynamicObjects
     * @return
     */
    public List<Map<String,Object>> toDynamicObject(List<ImportBillData> tempBilldatas,Map<String,DynamicObject> blankDynamicObjects){
        // The list never holds more maps than there are input bills, so its capacity is the input
        // size.
        List<Map<String,Object>> billObjs = new ArrayList<Map<String,Object>>(tempBilldatas.size());

        // Only the three values "new", "update" and "updateandnew" are handled; any other import
        // type returns an empty list.
        if("new".equals(this.importtype)){
            // One call reserves an id for every bill in the batch, but ids[i] is used only where
            // the bill has no primary key yet. For three bills where the second already has pk 42,
            // slots 0 and 2 are used and slot 1 is left unused.
            long[] ids = DB.genGlobalLongIds(tempBilldatas.size());
            for(int i = 0 ; i < tempBilldatas.size() ; i++){
                ImportBillData data = tempBilldatas.get(i);
                if(null == data.getPkId()){
                    data.setPkId(ids[i]);
                }
                // A null dto means at least one child object could not be built, so the whole bill
                // is dropped; its row log was already written by createNewDynamicObject.
                Map<String,Object> dto = this.createNewDynamicObject(data,blankDynamicObjects);
                if(null != dto){
                    billObjs.add(dto);
                }
            }
        }else if("update".equals(this.importtype)){
            List<ImportBillData> noAdaptMainBilldatas = new LinkedList<>();
            //存异常的bill
            Map<Long, Object> errorBillDatas =  Maps.newHashMapWithExpectedSize(16);
            // errorBillDatas comes back keyed by the main primary key of every bill that had at
            // least one child failure.
            List<Map<String, Object>> updateDatas = createUpdateDynamicObject(tempBilldatas, noAdaptMainBilldatas,errorBillDatas);
            for (Map<String, Object> updateData : updateDatas) {
                // A dto's "id" is the main primary key, so one failing child removes the whole
                // bill, even when its other entities were updated without error.
                if (!errorBillDatas.containsKey(updateData.get("id"))){
                    billObjs.add(updateData);
                }
            }
            noAdaptMainBilldatas.forEach(item -> {
                OperationResult result= new OperationResult();
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("主实体数据不存在。", "CombineDataConvertDynamicObject_0", "hrmp-hies-import", new Object[0]));
                ImportRowErrorLog errResult = new ImportRowErrorLog(item.getSheetName(),item.getStartIndex(),item.getEndIndex(),result.getMessage(), importStart.getImportContext().getImportLog());
                importStart.writeRowErrorLog(errResult);
            });
        }else if("updateandnew".equals(importtype)) {
            List<Map<String,Object>> newOrUpdateDynamicObjects = createNewOrUpdateDynamicObject(tempBilldatas, blankDynamicObjects);
            billObjs.addAll(newOrUpdateDynamicObjects);
        }
        return billObjs;
    }

    //更新导入的数据转换
    private List<Map<String, Object>> createUpdateDynamicObject(List<ImportBillData> billdatas,List<ImportBillData> noAdaptMainBilldatas,  Map<Long, Object> errorBillDatas) {
        //根据entity进行分类
        Map<String, List<ChildImportBillData>> groupMap = Maps.newHashMapWithExpectedSize(6);
        // First pass: split every bill by entity key and collect the children of each entity key
        // across all bills.
        for (ImportBillData billData : billdatas) {
            //遍历所有的数据
            Iterator<Map.Entry<String, Object>> iterator1 = billData.getData().entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Object> next = iterator1.next();
                List<ChildImportBillData> listdata = groupMap.get(next.getKey());
                if(CollectionUtils.isEmpty(listdata)){
                    listdata = new ArrayList<ChildImportBillData>(billdatas.size());
                    groupMap.put(next.getKey(), listdata);
                }
                //将整单数据拆分成 主 分 子单体数据
                List<ChildImportBillData> childBillDatas = this.splitImportBillData(billData, next.getKey());
                listdata.addAll(childBillDatas);
            }
        }
        //拆分之后的数据 根据entity进行分类聚合
        LOGGER.info("groupMap.size="+groupMap.size());
        //需要将data转换成数据对象。
        Map<Object, List<DynamicObject>> groupSetMap = Maps.newHashMapWithExpectedSize(6);
        Iterator<Map.Entry<String, List<ChildImportBillData>>> iterator = groupMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, List<ChildImportBillData>> next = iterator.next();
            Map<Object,DynamicObject> dataMap= null;
            // In serial mode the existing objects of this entity are loaded by the children's
            // primary keys; otherwise the shared map of existing objects from the base data
            // container is used.
            if (importStart.getImportContext().isSerialModel()) {
                List<Object> ids = next.getValue().stream().map(de -> de.getPkId()).collect(Collectors.toList());
                // Every child in this list has the same entity key as mainEntityId, because
                // createNewImportBillData sets it from the key, so the first child's value names
                // the entity for all of them.
                DynamicObject [] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids, next.getValue().get(0).getMainEntityId());
                for(DynamicObject oldBill : dynamicObjects){
                    // The map is created lazily, so when nothing is loaded dataMap stays null and
                    // the children of this entity are passed over without a row error.
                    if(dataMap == null){
                        dataMap = Maps.newHashMapWithExpectedSize(next.getValue().size());
                    }
                    dataMap.put(oldBill.getPkValue(), oldBill);
                }
            } else {
                dataMap = importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap();
            }
            for(ChildImportBillData data : next.getValue()) {
                if (dataMap != null) {
                    // A pk missing from dataMap gives a null oldBill, which is logged as a row error.
                    DynamicObject oldBill = dataMap.get(data.getPkId());
                    // An empty error list from setValues means the loaded object now carries the
                    // imported values; a missing object counts as the single NO_CACHE_ERROR.
                    List<String> errors = oldBill == null ? Arrays.asList(NO_CACHE_ERROR) : this.setValues(oldBill, data);
                    if(CollectionUtils.isEmpty(errors)){
                        // Grouping by the main primary key brings together the objects of every
                        // entity of one bill, ready for the compose step.
                        List<DynamicObject> list = groupSetMap.get(data.getMainEntityPkid());
                        if(CollectionUtils.isEmpty(list)){
                            list = new LinkedList<DynamicObject>();
                            groupSetMap.put(data.getMainEntityPkid(), list);
                        }
                        list.add(oldBill);
                    }else{
                        ((Map) errorBillDatas).put(data.getMainEntityPkid(), errors);
                        for (String error : errors) {
                            ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),error, importStart.getImportContext().getImportLog());
                            importStart.writeRowErrorLog(errResult);
                        }
                    }
                }
            }
        }
        //单体数据 转 Map<String,Object> 并且整合，每个实体根据主实体id在整合到同一个dto中
        LOGGER.info("groupSetMap.size="+groupSetMap.size());
        Map<Object, Map<String, Object>> composeMap = Maps.newHashMapWithExpectedSize(billdatas.size());
        //按照主实体的id进行分组
        Iterator<Map.Entry<Object, List<DynamicObject>>> iterator1 = groupSetMap.entrySet().iterator();
        while(iterator1.hasNext()){
            Map.Entry<Object, List<DynamicObject>> next = iterator1.next();
            Map<String, Object> dto = composeMap.get(next.getKey());
            if(dto == null){
                dto = Maps.newHashMapWithExpectedSize(6);
                dto.put("id", next.getKey());
                composeMap.put(next.getKey(), dto);
            }
            // 再按实体类型分组
            List<DynamicObject> entitys = next.getValue();
            // Example: main pk 100 holding one object of type A and two of type B becomes
            // {"id":100, "A":[a], "B":[b1,b2]}. The keys are the object type names, not the entity
            // keys of the input.
            Map<String,List<DynamicObject>> entityGroupTemp = entitys.stream().collect(Collectors.groupingBy(entity -> entity.getDynamicObjectType().getName(), Collectors.toList()));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator2 = entityGroupTemp.entrySet().iterator();
            while(iterator2.hasNext()){
                Map.Entry<String, List<DynamicObject>> next1 = iterator2.next();
                dto.put(next1.getKey(), next1.getValue());
            }
        }
        LOGGER.info("composeMap.size="+composeMap.size());
        // The order follows HashMap iteration, not the order of the input bills.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(composeMap.size());
        list.addAll(composeMap.values());
        return list;
    }


    /**
     * 将导入整单数据 转成实体标准格式
     * @param data
     * @param blankDynamicObjects
     * @return
     */
    public Map<String,Object> createNewDynamicObject(ImportBillData data,Map<String,DynamicObject> blankDynamicObjects){
        // The flag stays true only if every child of every entity is created; a single failure
        // makes the method return null.
        boolean createSuccess = true;
        Map<String, Object> dto = Maps.newHashMapWithExpectedSize(6);
        dto.put("id", data.getPkId());
        Iterator<Map.Entry<String, Object>> iterator2 = data.getData().entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry<String, Object> next =  iterator2.next();
            //将整单数据拆分成 主 分 子单体数据
            List<ChildImportBillData> childBillDatas = splitImportBillData(data, next.getKey());
            DynamicObjectCollection childdys = null;

            //分录类型需要拆分成多个DynamicObjectCollection
            for(ChildImportBillData childBillData : childBillDatas){
                // The blank object registered under the same entity key is the template for each
                // new child.
                DynamicObject  childdy = super.createNewDynamicObject(childBillData, blankDynamicObjects.get(next.getKey()));
                if(childdy == null){
                    this.importStart.getImportContext().getImportLog().writeRowLog(childBillData.getSheetName(), childBillData.getStartIndex(), childBillData.getEndIndex(),"entity:" + childBillData.getMainEntityId() + " create failed.");
                    createSuccess = false;
                }
                // The collection is typed after the first child that is created, so failed
                // children earlier in the list do not prevent it.
                if(childdys == null && childdy != null){
                    childdys = new DynamicObjectCollection(childdy.getDynamicObjectType(), null);
                }
                if(childdy != null){
                    childdys.add(childdy);
                }
            }
            // If no child was created, for example when the value is neither a JSON object nor a
            // JSON array, the entity key maps to null while createSuccess stays true.
            dto.put(next.getKey(), childdys);
        }
        if(!createSuccess) {
            return null;
        }
        return dto;
    }

    /**
     * Handles mixed imports: each child is created from a blank object or written onto an existing
     * one, depending on its own op type. Then, like the update path, the objects are regrouped
     * into one map per bill.
     */
    private List<Map<String,Object>> createNewOrUpdateDynamicObject(List<ImportBillData> billdatas,Map<String,DynamicObject> blankDynamicObjects){
        Map<String,Map<String,List<ChildImportBillData>>> groupMap = Maps.newHashMapWithExpectedSize(6);
        for (ImportBillData billData : billdatas) {
            // The bill's primary key is set before splitting, so every child gets a non-null main
            // primary key.
            if(null == billData.getPkId()){
                billData.setPkId(ID.genLongId());
            }

            //遍历所有的数据
            Iterator<Map.Entry<String, Object>> iterator1 = billData.getData().entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Object> next = iterator1.next();
                Map<String, List<ChildImportBillData>> listdata = groupMap.get(next.getKey());
                if(listdata == null){
                    listdata = Maps.newHashMapWithExpectedSize(billdatas.size());
                    listdata.put("new", new LinkedList<ChildImportBillData>());
                    listdata.put("update", new LinkedList<ChildImportBillData>());
                    groupMap.put(next.getKey(), listdata);
                }
                //将整单数据拆分成 主 分 子单体数据
                List<ChildImportBillData> childBillDatas = this.splitImportBillData(billData, next.getKey());
                for(ChildImportBillData item : childBillDatas){
                    //分类
                    if("new".equalsIgnoreCase(item.getOpType())){
                        listdata.get("new").add(item);
                    }else if("update".equalsIgnoreCase(item.getOpType())){
                        listdata.get("update").add(item);
                    }
                }
            }
        }

        LOGGER.info("groupMap.size="+groupMap.size());
        //需要将data转换成数据对象。
        Map<Object, List<DynamicObject>> groupSetMap = Maps.newHashMapWithExpectedSize(6);
        // failedBills collects the main primary key of any bill with a failed child, new or
        // update; those bills are skipped when the result is composed.
        Map<Object, Object> failedBills = Maps.newHashMapWithExpectedSize(6);
        Iterator<Map.Entry<String, Map<String, List<ChildImportBillData>>>> iterator = groupMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Map<String, List<ChildImportBillData>>> next = iterator.next();

            //new
            List<ChildImportBillData> newBillDatas = next.getValue().get("new");
            for(ChildImportBillData newBillData : newBillDatas){
                DynamicObject newDynamicObject = super.createNewDynamicObject(newBillData, blankDynamicObjects.get(next.getKey()));
                // The list is registered even when creation fails; such bills are held back when
                // the dtos are composed.
                List<DynamicObject> list = groupSetMap.get(newBillData.getMainEntityPkid());
                if(CollectionUtils.isEmpty(list)){
                    list = new LinkedList<DynamicObject>();
                    groupSetMap.put(newBillData.getMainEntityPkid(), list);
                }
                if (newDynamicObject != null) {
                    list.add(newDynamicObject);
                } else {
                    this.importStart.getImportContext().getImportLog().writeRowLog(newBillData.getSheetName(), newBillData.getStartIndex(), newBillData.getEndIndex(),"entity:" + newBillData.getMainEntityId() + " create failed.");
                    failedBills.put(newBillData.getMainEntityPkid(), newBillData);
                }
            }
            //update
            List<ChildImportBillData> updateBillDatas = next.getValue().get("update");
            Map<Object,DynamicObject> dataMap= null;
            if (importStart.getImportContext().isSerialModel()) {
                List<Object> ids = updateBillDatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
                // Existing objects are loaded by the entity key of this group, and only the
                // primary keys of the update children are used.
                DynamicObject [] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids, next.getKey());
                for(DynamicObject oldBill : dynamicObjects){
                    if(dataMap == null){
                        dataMap = Maps.newHashMapWithExpectedSize(next.getValue().size());
                    }
                    dataMap.put(oldBill.getPkValue(), oldBill);
                }
            } else {
                dataMap = importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap();
            }
            for(ChildImportBillData data : updateBillDatas){
                if (dataMap != null) {
                    // A null oldBill means the object to update is missing from the loaded or
                    // cached objects; it is reported as NO_CACHE_ERROR.
                    DynamicObject oldBill = dataMap.get(data.getPkId());
                    List<String> errors = oldBill == null ? Arrays.asList(NO_CACHE_ERROR) : this.setValues(oldBill, data);
                    if(CollectionUtils.isEmpty(errors)){
                        List<DynamicObject> list = groupSetMap.get(data.getMainEntityPkid());
                        if(CollectionUtils.isEmpty(list)){
                            list = new LinkedList<DynamicObject>();
                            groupSetMap.put(data.getMainEntityPkid(), list);
                        }
                        list.add(oldBill);
                    }else{
                        failedBills.put(data.getMainEntityPkid(), data);
                        for (String error : errors) {
                            ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(),data.getStartIndex(),data.getEndIndex(),error, importStart.getImportContext().getImportLog());
                            importStart.writeRowErrorLog(errResult);
                        }
                    }
                }
            }
        }

        //单体数据 转 Map<String,Object> 并且整合，每个实体根据主实体id在整合到同一个dto中
        LOGGER.info("groupSetMap.size="+groupSetMap.size());
        Map<Object, Map<String, Object>> composeMap = Maps.newHashMapWithExpectedSize(billdatas.size());

        //按照主实体的id进行分组
        Iterator<Map.Entry<Object, List<DynamicObject>>> iterator1 = groupSetMap.entrySet().iterator();
        while(iterator1.hasNext()){
            Map.Entry<Object, List<DynamicObject>> next = iterator1.next();
            // A bill with any failed child is left out completely, including the children that did
            // succeed.
            if (failedBills.containsKey(next.getKey())) {
                continue;
            }
            Map<String, Object> dto = composeMap.get(next.getKey());
            if(dto == null){
                dto = Maps.newHashMapWithExpectedSize(6);
                dto.put("id", next.getKey());
                composeMap.put(next.getKey(), dto);
            }
            // 再按实体类型分组
            List<DynamicObject> entitys = next.getValue();
            Map<String,List<DynamicObject>> entityGroupTemp = entitys.stream().collect(Collectors.groupingBy(entity -> entity.getDynamicObjectType().getName(), Collectors.toList()));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator2 = entityGroupTemp.entrySet().iterator();
            while(iterator2.hasNext()){
                Map.Entry<String, List<DynamicObject>> next1 = iterator2.next();
                dto.put(next1.getKey(), next1.getValue());
            }
        }
        LOGGER.info("composeMap.size="+composeMap.size());
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(composeMap.size());
        list.addAll(composeMap.values());
        return list;
    }


    //将整单数据拆分成 主 分 子单体数据
    private  List<ChildImportBillData>  splitImportBillData(ImportBillData data,String entityId){
        List<ChildImportBillData> list = new LinkedList<ChildImportBillData>();

        Object sourceobj= data.getData().get(entityId);
        if(sourceobj instanceof JSONObject){
            ChildImportBillData newbill = this.createNewImportBillData(data,entityId);
            JSONObject newobj = new JSONObject();
            newobj.put(entityId, sourceobj);

            newbill.setData(newobj);
            // A bill that reaches this point without a primary key gets one here, and that key
            // becomes both the child's own pk and its main pk.
            if(null == data.getPkId()){
                data.setPkId(DB.genGlobalLongId());
            }
            newbill.setPkId(data.getPkId());
            newbill.setMainEntityPkid(data.getPkId());
            list.add(newbill);
        }else if(sourceobj instanceof JSONArray) {
            JSONArray sour = (JSONArray) sourceobj;
            Iterator<Object> iterator = sour.iterator();
            while (iterator.hasNext()) {
                JSONObject next = (JSONObject) iterator.next();
                ChildImportBillData newbill = this.createNewImportBillData(data, entityId);
                JSONObject newobj = new JSONObject();
                newobj.put(entityId, next);

                // Each array row carries its own op type in "$opType", which replaces the op type
                // copied from the bill.
                newbill.setOpType((String) next.get("$opType"));
                Object idVal = next.get("id");
                if(idVal != null){
                    newbill.setPkId(idVal);
                }

                newbill.setData(newobj);

                // A generated id is written back into the row's JSON, so the saved data and the
                // child's primary key match.
                if(null == newbill.getPkId()){
                    newbill.setPkId(ID.genLongId());
                    //将生成的id赋值到真实数据中
                    next.put("id", newbill.getPkId());
                }

                newbill.setMainEntityPkid(data.getPkId());
                list.add(newbill);
            }
        }
        return list;
    }

    /**
     * Copies the bill's position and op type onto a new child; the child's own primary key is left
     * for the caller to set.
     */
    private ChildImportBillData createNewImportBillData(ImportBillData data,String entityId){
        ChildImportBillData newbill = new ChildImportBillData();
        newbill.setMainEntityPkid(data.getPkId());
        newbill.setOpType(data.getOpType());
        newbill.setBillIndex(data.getBillIndex());
        newbill.setEndIndex(data.getEndIndex());
        newbill.setMainEntityId(entityId);
        newbill.setSheetName(data.getSheetName());
        newbill.setStartIndex(data.getStartIndex());
        return newbill;
    }
}
