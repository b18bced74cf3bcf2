/*
 * Releases staged import rows from several sheets into the worker's output queue, so that rows of
 * related entities go out together and rows linked to a failed record are held back.
 * validateRelationEntityData walks every sheet, main sheet first, and returns per-sheet sets of
 * row seqs to cancel. The two relate methods skip rows found in the sets they read from
 * getValidatefailedBillDatasForMEMS, keyed by sheet name. relateTempDataByNestLoop matches rows by
 * comparing field values in batches, and relateTempDataByJoin full-joins the datasets; both embed
 * matched child objects as arrays in the main bill's data, push unmatched rows alone and close
 * every dataset at the end.
 */
package kd.hr.impt.core.tempstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportWorker;

/**
 * <p>判断实体关联数据，若关联实体的数据校验失败，需要取消当前实体的入库
 * 
 */
public class EntityRelationInStoreService {

  private static final Log LOGGER = LogFactory.getLog(EntityRelationInStoreService.class);
  /**
   * Monitor counter raised by one for each main bill pushed from relateTempDataByJoin whose data
   * holds more than one top-level key, as when a child array sits beside the main entity's object.
   */
  private static final String MEMS_RELATED_COUNT = "mems_related_count";

  /**
   * <p>循环组装关联实体数据
   */
  public static void relateTempDataByNestLoop(Map<String, DataSet> dataSetMap, DynamicObject tpl,
      TempStoreDispatcher worker) {
    // Nested-loop path: main rows are grouped by seq into batches, qureyRelateEntityData attaches
    // matching child rows, packageDataPushToQueue pushes one bill per main row, and a last pass
    // pushes the child rows never attached.
    long start = System.currentTimeMillis();
    LOGGER.info("relateTempDataByNestLoop_started.");
    worker.getImportStart().getMonitor().getImportTrace().getMems()
        .put("relateTempDataByNestLoop", true);
    // sheetEntityMap maps sheet name to entity id; the reversed map finds the main entity's sheet
    // and, through it, the main dataset.
    String mainEntityId = tpl.getString("entity.id");
    // One BitSet per child entity id; the bit at a child row's seq is set once that row is
    // attached to a main bill, and it is shared by every batch and the leftover pass.
    Map<String, BitSet> bitSetMap = Maps.newHashMapWithExpectedSize(dataSetMap.size());
    Map<String, String> sheetEntityMap =
        worker.getImportStart().getImportContext().getSheetEntityMap();
    // 实体=》sheet
    Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);
    // With no main dataset, no batch runs and the leftover pass pushes every child row that did
    // not fail validation on its own.
    DataSet dataSet = dataSetMap.get(entitySheetMap.get(mainEntityId));
    if (dataSet != null) {
      int count = 1000;
      Map<Integer, Map<String, List<Row>>> batchMap = Maps.newHashMapWithExpectedSize(count);
      for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
        // An import stop ends the method here; the later batches, the leftover pass and the
        // closing of datasets are not run.
        if (worker.getImportStart().isStoped()) {
          return;
        }
        Row mainRow = iterator.next();
        Integer mainSeq = mainRow.getInteger("seq");
        Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(entitySheetMap.get(mainEntityId));
        if (seqs != null && seqs.contains(mainSeq)) {
          continue;
        }
        // Batch key is the main seq; each value maps entity id to rows, holding the main row under
        // the main entity id, and child entries are added later by qureyRelateEntityData.
        Map<String, List<Row>> rowMap =
            batchMap.computeIfAbsent(mainSeq, val -> Maps.newHashMapWithExpectedSize(6));
        rowMap.put(mainEntityId, Collections.singletonList(mainRow));
        // Once 1000 main rows are gathered they are processed and the batch cleared; the clear is
        // needed because packageDataPushToQueue removes each main row, and a stale entry would
        // have none for the next lookup.
        if (batchMap.size() >= count) {
          long batchStart = System.currentTimeMillis();
          qureyRelateEntityData(batchMap, dataSetMap, bitSetMap, worker, mainEntityId);
          packageDataPushToQueue(batchMap, worker, mainEntityId);
          batchMap.clear();
          worker.getImportStart().getMonitor().addExpenseStatistics("mianEntity_batch",
              System.currentTimeMillis() - batchStart, false);
        }
      }
      // Remainder batch, e.g. 2500 main rows give two full batches of 1000 above and a last one of
      // 500 here.
      if (batchMap.size() > 0) {
        long batchStart = System.currentTimeMillis();
        qureyRelateEntityData(batchMap, dataSetMap, bitSetMap, worker, mainEntityId);
        packageDataPushToQueue(batchMap, worker, mainEntityId);
        worker.getImportStart().getMonitor().addExpenseStatistics("mianEntity_batch",
            System.currentTimeMillis() - batchStart, false);
      }
    }
    // Runs even when the main dataset is missing, so child rows are still pushed.
    noRelateChildDataPushToQueue(dataSetMap, bitSetMap, worker, mainEntityId);
    worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByNestLoop",
        System.currentTimeMillis() - start, true);
    // Every dataset, main and child, is closed only after all passes have read them.
    dataSetMap.values().forEach(ds -> ds.close());
    LOGGER.info("relateTempDataByNestLoop_end.");
  }
  
  /**
   * Attaches each child row to the batch main rows it matches; for every non-main sheet it scans
   * the whole child dataset once per batch and compares each row with every main row in the batch.
   */
  private static void qureyRelateEntityData(Map<Integer, Map<String, List<Row>>> batchMap,
      Map<String, DataSet> dataSetMap, Map<String, BitSet> bitSetMap, ImportWorker worker, String mainEntityId) {
    Map<String, String> sheetEntityMap = worker.getImportStart().getImportContext().getSheetEntityMap();
    MethodUtil.reversalMap(sheetEntityMap);
    Map<String, String> needRelationInStoreChildEntitys =
        worker.getImportStart().getImportContext().getEntityRelationField();
    for (Iterator<Map.Entry<String, DataSet>> entryIterator = dataSetMap.entrySet().iterator(); entryIterator.hasNext();) {
      Entry<String, DataSet> entry = entryIterator.next();
      // Keys of dataSetMap are sheet names, so this gives the entity id of the dataset, which is
      // also the key used in the batch maps and bitSetMap.
      String entityId = sheetEntityMap.get(entry.getKey());
      if (entityId.equalsIgnoreCase(mainEntityId)) {
        continue;
      }
      BitSet bitSet = bitSetMap.computeIfAbsent(entityId, val -> new BitSet());
      // The relation value reads "childField,mainField": split[0] is read from the child row and
      // split[1] from the main row, e.g. "parentno,number" links a child with parentno "A01" to
      // the main row whose number is "A01".
      String relateField = needRelationInStoreChildEntitys.get(entityId);
      String[] split = relateField.split(",");
      // A copy is iterated so the original dataset stays readable for later batches and for
      // noRelateChildDataPushToQueue.
      DataSet childDataSet = entry.getValue().copy();
      for (Iterator<Row> childIterator = childDataSet.iterator(); childIterator.hasNext();) {
        Row childRow = childIterator.next();
        Object childVal = childRow.get(split[0]);
        Integer seq = childRow.getInteger("seq");
        // A child already attached in an earlier batch is skipped; seq must be non-null and
        // non-negative because it indexes the BitSet.
        if (bitSet.get(seq)) {
          continue;
        }
        // Every main row in the batch whose value matches receives the child row, and the bit is
        // set on the first match.
        for (Iterator<Entry<Integer, Map<String, List<Row>>>> batchIterator = batchMap.entrySet().iterator(); batchIterator.hasNext();) {
          Entry<Integer, Map<String, List<Row>>> batchEntry = batchIterator.next();
          Row mainRow = batchEntry.getValue().get(mainEntityId).get(0);
          Object mianVal = mainRow.get(split[1]);
          // Values are compared as strings ignoring case, so "A01" matches "a01"; a null child
          // value never matches.
          if (childVal != null && ((String) childVal).equalsIgnoreCase((String) mianVal)) {
            List<Row> childRows = batchEntry.getValue().computeIfAbsent(entityId, val -> new LinkedList<>());
            childRows.add(childRow);
            bitSet.set(seq, true);
          }
        }
      }
    }
  }

  /**
   * Turns each batch entry into one bill: the main row's JSON is parsed and each attached child
   * row's object is appended to it.
   */
  private static void packageDataPushToQueue(Map<Integer, Map<String, List<Row>>> batchMap, ImportWorker worker,
      String mainEntityId) {
    for (Iterator<Entry<Integer, Map<String, List<Row>>>> batchIterator = batchMap.entrySet().iterator(); batchIterator.hasNext();) {
      Entry<Integer, Map<String, List<Row>>> batchEntry = batchIterator.next();
      // Removing the main entry leaves only child entity entries for the loop below.
      List<Row> removeMainRow = batchEntry.getValue().remove(mainEntityId);
      Row mainRow = removeMainRow.get(0);
      String mainJson = (String) mainRow.get("data");
      ImportBillData mainBillData = JSONObject.parseObject(mainJson, ImportBillData.class);
      JSONObject mainData = mainBillData.getData();
      for (Iterator<Entry<String, List<Row>>> entryIterator = batchEntry.getValue().entrySet().iterator(); entryIterator.hasNext();) {
        Entry<String, List<Row>> entry = entryIterator.next();
        entry.getValue().forEach(childRow -> {
          String childJson = (String) childRow.get("data");
          ImportBillData childBillData = JSONObject.parseObject(childJson, ImportBillData.class);
          // The child's own object sits under its entity id; the id, operation type and source row
          // span are copied onto it so the embedded object still carries them inside the main
          // bill.
          JSONObject jsonObject = childBillData.getData().getJSONObject(entry.getKey());
          if (null != childBillData.getPkId()) {
            jsonObject.put("id", childBillData.getPkId());
          }
          if (StringUtils.isNotBlank(childBillData.getOpType())) {
            jsonObject.put("$opType", childBillData.getOpType());
          }
          jsonObject.put("$startIndex", childBillData.getStartIndex());
          jsonObject.put("$endIndex", childBillData.getEndIndex());
          // One JSONArray per child entity id, created on the first child; two rows of entity X
          // give main data key X holding an array of two objects.
          JSONArray childArry = (JSONArray) mainData.computeIfAbsent(entry.getKey(), val -> new JSONArray());
          childArry.add(jsonObject);
        });
      }
      int count = 100;
      // Each main row goes out as one bill, with or without children.
      worker.putToOutQueue(mainBillData, count);
    }
  }

  /**
   * Pushes child rows that no batch claimed, each as its own bill, skipping rows marked failed for
   * their sheet.
   */
  private static void noRelateChildDataPushToQueue(Map<String, DataSet> dataSetMap, Map<String, BitSet> bitSetMap,
      TempStoreDispatcher worker, String mainEntityId) {
    Map<String, String> sheetEntityMap =
        worker.getImportStart().getImportContext().getSheetEntityMap();
    Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);
    for (Iterator<Entry<String, DataSet>> dataSetIterator = dataSetMap.entrySet().iterator(); dataSetIterator.hasNext();) {
      Entry<String, DataSet> dataSetEntry = dataSetIterator.next();
      // Main sheet rows already left with the batches.
      if (dataSetEntry.getKey().equalsIgnoreCase(entitySheetMap.get(mainEntityId))) {
        continue;
      }
      // The BitSet is looked up by entity id through the sheet; when no batch ran, an empty set is
      // created and every row counts as unattached.
      BitSet bitSet = bitSetMap.computeIfAbsent(sheetEntityMap.get(dataSetEntry.getKey()), val -> new BitSet());
      for (Iterator<Row> rowIterator = dataSetEntry.getValue().iterator(); rowIterator.hasNext();) {
        if (worker.getImportStart().isStoped()) {
          return;
        }
        Row row = rowIterator.next();
        Integer seq = row.getInteger("seq");
        // Rows already embedded in a main bill are not sent again.
        if (bitSet.get(seq)) {
          continue;
        }
        // 实体关联校验失败的数据不需要入库
        Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(dataSetEntry.getKey());
        if (seqs != null && seqs.contains(seq)) {
          continue;
        }
        String json = (String) row.get("data");
        ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
        int count = 100;
        worker.putToOutQueue(billData, count);
      }
    }
  }
  
  /**
   * 公用join法
   */
  public static void relateTempDataByJoin(Map<String, DataSet> dataSetMap, DynamicObject tpl,
      TempStoreDispatcher worker) {
    // Join path: the main dataset is full-joined with each related child dataset in turn, the
    // joined rows are folded into one bill per main seq, child-only rows are pushed alone, and
    // sheets outside the relation map are pushed row by row.
    LOGGER.info("relateTempDataByJoin_started.");
    worker.getImportStart().getMonitor().getImportTrace().getMems().put("relateTempDataByJoin",
        true);
    long start = System.currentTimeMillis();
    String mainEntityId = tpl.getString("entity.id");
    Map<String, String> needRelationInStoreChildEntitys =
        worker.getImportStart().getImportContext().getEntityRelationField();
    Map<String, String> sheetEntityMap =
        worker.getImportStart().getImportContext().getSheetEntityMap();
    // 实体=》sheet
    Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);
    DataSet mainDataSet = dataSetMap.get(entitySheetMap.get(mainEntityId));
    // One BitSet per child entity id, used to add each child seq to its main bill once, since the
    // joins repeat a main row for every combination of its child rows.
    Map<String, BitSet> bitSetMap = Maps.newHashMapWithExpectedSize(dataSetMap.size());

    // join
    DataSet tempDataSet = mainDataSet;
    // Suffix given to the columns of the n-th joined child dataset.
    int joinIndex = 1;
    long joinStart = System.currentTimeMillis();
    // Children are joined in the relation map's iteration order; the assembly loops below walk the
    // same map in the same order to find each child's suffix.
    for (Iterator<Entry<String, String>> relationIterator = needRelationInStoreChildEntitys.entrySet().iterator(); relationIterator.hasNext();) {
      Entry<String, String> relation = relationIterator.next();
      if (relation.getKey().equalsIgnoreCase(mainEntityId)) {
        continue;
      }
      DataSet childDataSet = dataSetMap.get(entitySheetMap.get(relation.getKey()));
      // A child entity without a dataset is skipped without using up a suffix.
      if (tempDataSet == null || childDataSet == null) {
        continue;
      }
      String[] split = relation.getValue().split(",");
      // Fields starting with "@" are left out on both sides of the join.
      String[] tempfieldNames = tempDataSet.getRowMeta().getFieldNames();
      List<String> tempFieldNamesList = new ArrayList<>(tempfieldNames.length);
      for (String field : tempfieldNames) {
        if (field.startsWith("@")) {
          continue;
        }
        tempFieldNamesList.add(field);
      }
      String[] childFieldNames = childDataSet.getRowMeta().getFieldNames();
      List<String> childFieldNamesList = new ArrayList<>(childFieldNames.length);
      for (String field : childFieldNames) {
        if (field.startsWith("@")) {
          continue;
        }
        // Child fields are renamed with the suffix, e.g. the second joined child's "data" and
        // "seq" become "data_2" and "seq_2"; main fields keep plain names and earlier children's
        // suffixed fields pass on as temp fields.
        childFieldNamesList.add(field + " " + field + "_" + joinIndex);
      }
      // The full join keeps unmatched rows of either side, matching main field split[1] to child
      // field split[0]; child rows with no main partner come out with a null "seq".
      tempDataSet = tempDataSet.fullJoin(childDataSet).on(split[1], split[0]).select(
          tempFieldNamesList.toArray(new String[] {}),
          childFieldNamesList.toArray(new String[] {}))
          .finish();
      joinIndex++;
    }
    worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByJoin_join",
        System.currentTimeMillis() - joinStart, true);

    // 组装数据
    Integer lastMainSeq = null;
    // lastMainBillData holds the finished bill of the previous main seq until it is pushed;
    // currentMainBillData is the bill being filled.
    ImportBillData lastMainBillData = null;
    ImportBillData currentMainBillData = null;
    long relateStart = System.currentTimeMillis();
    // tempDataSet is null only when the main dataset is missing; assembly is then skipped.
    if (tempDataSet != null) {
      for (Iterator<Row> rowIterator = tempDataSet.iterator(); rowIterator.hasNext();) {
        if (worker.getImportStart().isStoped()) {
          return;
        }
        Row row = rowIterator.next();
        Integer mainSeq = row.getInteger("seq");
        // A null main seq marks a child-only row; each non-empty child slot is pushed as its own
        // bill unless its seq failed validation for its sheet.
        if (mainSeq == null) {
          lastMainBillData = currentMainBillData;
          int childIndex = 1;
          // The slot count must keep the same skip rules as the join loop, main entity and missing
          // datasets, or data_n would be read from the wrong entity.
          for (Iterator<Entry<String, String>> childRelationIterator = needRelationInStoreChildEntitys.entrySet().iterator(); childRelationIterator.hasNext();) {
            String entityId = childRelationIterator.next().getKey();
            String childSheetName = entitySheetMap.get(entityId);
            if (entityId.equalsIgnoreCase(mainEntityId) || !dataSetMap.containsKey(childSheetName)) {
              continue;
            }
            String childJson = (String) row.get("data" + "_" + childIndex);
            if (StringUtils.isNotEmpty(childJson)) {
              Integer seq = row.getInteger("seq" + "_" + childIndex);
              // 实体关联校验失败的数据不需要入库
              Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(childSheetName);
              if (seqs != null && seqs.contains(seq)) {
                // The index still advances before skipping so later slots stay aligned.
                childIndex++;
                continue;
              }
              ImportBillData billData = JSONObject.parseObject(childJson, ImportBillData.class);
              int count = 100;
              worker.putToOutQueue(billData, count);
            }
            childIndex++;
          }
          continue;
        }

        // 实体关联校验失败的数据不需要入库
        Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(entitySheetMap.get(mainEntityId));
        if (seqs != null && seqs.contains(mainSeq)) {
          continue;
        }
        // A new main seq starts a new bill and moves the previous one to lastMainBillData; rows of
        // one main seq are treated as one run, so they are expected to be adjacent.
        if (!mainSeq.equals(lastMainSeq)) {
          String mainJson = (String) row.get("data");
          lastMainBillData = currentMainBillData;
          currentMainBillData = JSONObject.parseObject(mainJson, ImportBillData.class);
        }
        // Children are embedded only when a main bill exists.
        JSONObject data = currentMainBillData != null ? currentMainBillData.getData() : null;
        int childIndex = 1;
        for (Iterator<Entry<String, String>> relationEntryIterator = needRelationInStoreChildEntitys.entrySet().iterator(); relationEntryIterator.hasNext();) {
          Entry<String, String> relationEntry = relationEntryIterator.next();
          if (relationEntry.getKey().equalsIgnoreCase(mainEntityId)
              || !dataSetMap.containsKey(entitySheetMap.get(relationEntry.getKey()))) {
            continue;
          }
          String childJson = (String) row.get("data" + "_" + childIndex);
          if (StringUtils.isNotEmpty(childJson)) {
            BitSet bitSet =
                bitSetMap.computeIfAbsent(relationEntry.getKey(), val -> new BitSet());
            Integer seq = row.getInteger("seq" + "_" + childIndex);
            // Skips a child already embedded from a repeated join row; a main row with two
            // children of A and three of B comes out six times, yet each child is added once.
            if (bitSet.get(seq)) {
              childIndex++;
              continue;
            }
            // The bit is set before parsing, so a later repeat of this child seq is skipped.
            bitSet.set(seq, true);
            ImportBillData childBillData = JSONObject.parseObject(childJson, ImportBillData.class);
            JSONObject jsonObject = childBillData.getData().getJSONObject(relationEntry.getKey());
            if (null != childBillData.getPkId()) {
              jsonObject.put("id", childBillData.getPkId());
            }
            if (StringUtils.isNotBlank(childBillData.getOpType())) {
              jsonObject.put("$opType", childBillData.getOpType());
            }
            jsonObject.put("$startIndex", childBillData.getStartIndex());
            jsonObject.put("$endIndex", childBillData.getEndIndex());
            if (data != null) {
              Object childArry = data.get(relationEntry.getKey());
              if (childArry == null) {
                childArry = new JSONArray();
                data.put(relationEntry.getKey(), childArry);
              }
              ((JSONArray) childArry).add(jsonObject);
            }
          }
          // 临时表添加了@1字段
          childIndex++;
        }
        // When the seq changes the previous bill is complete and pushed; rows with seqs 3, 3, 4
        // push the bill for 3 at the first row of 4.
        if (lastMainSeq != null && !lastMainSeq.equals(mainSeq)) {
          int count = 100;
          worker.putToOutQueue(lastMainBillData, count);
          if(lastMainBillData != null && lastMainBillData.getData().size() > 1) {
            worker.getImportStart().getMonitor().addOtherTotalCount(MEMS_RELATED_COUNT, 1);
          }
          // Cleared so the same bill is not pushed at the next seq change.
          lastMainBillData = null;
        }
        lastMainSeq = mainSeq;
      }
      // The last main bill is never followed by a seq change, so it is pushed here.
      if (currentMainBillData != null) {
        int count = 100;
        worker.putToOutQueue(currentMainBillData, count);
        if(currentMainBillData.getData().size()> 1) {
          worker.getImportStart().getMonitor().addOtherTotalCount(MEMS_RELATED_COUNT, 1);
        }
      }
      worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByJoin_relate",
          System.currentTimeMillis() - relateStart, true);
    }
    LOGGER.info("relateTempDataByJoin_started2.");
    // push 非关联的数据到队列
    for (Iterator<Entry<String, DataSet>> finalDataSetIterator = dataSetMap.entrySet().iterator(); finalDataSetIterator.hasNext();) {
      Entry<String, DataSet> finalDataSetEntry = finalDataSetIterator.next();
      String entityId =
          worker.getImportStart().getImportContext().getSheetEntityMap().get(finalDataSetEntry.getKey());
      if (needRelationInStoreChildEntitys.containsKey(entityId)) {
        continue;
      }

      for (Iterator<Row> finalRowIterator = finalDataSetEntry.getValue().iterator(); finalRowIterator.hasNext();) {
        if (worker.getImportStart().isStoped()) {
          return;
        }
        Row finalRow = finalRowIterator.next();
        String json = (String) finalRow.get("data");
        ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
        int count = 100;
        worker.putToOutQueue(billData, count);
      }
    }
    // All datasets are closed after the final pass has read them.
    dataSetMap.values().forEach(dataSet -> {
      dataSet.close();
    });
    worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByJoin_all",
        System.currentTimeMillis() - start, true);
    LOGGER.info("relateTempData_end.");
  }

  /**
   * 校验关联实体数据，收集需取消入库的数据行号
   */
  public static Map<String, Set<Integer>> validateRelationEntityData(
      Map<String, DataSet> dataSetMap, DynamicObject tpl, TempStoreDispatcher worker) {
    // Collects, per sheet name, the seqs of rows to cancel because they are linked to a failed
    // record; each cancelled row also gets an error log entry.
    LOGGER.info("validateRelationEntityData_started.");
    long start = System.currentTimeMillis();
    Map<String, String> sheetEntityMap =
        worker.getImportStart().getImportContext().getSheetEntityMap();
    // 实体=》sheet
    Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);
    Map<String, Set<Integer>> failedBillDatas = Maps.newHashMapWithExpectedSize(6);
    String mainEntityId = tpl.getString("entity.id");
    String mainSheetName = entitySheetMap.get(mainEntityId);
    // Main rows are checked first, so link values of cancelled main rows are recorded before any
    // child row is checked against them.
    Map<String, DataSet> orderBy = reOrderBy(dataSetMap, mainSheetName);
    for (Iterator<Entry<String, DataSet>> sheetIterator = orderBy.entrySet().iterator(); sheetIterator.hasNext();) {
      Entry<String, DataSet> sheetEntry = sheetIterator.next();
      // A copy is iterated so the dataset in the map can still be read by a later relate step.
      for (Iterator<Row> rowIterator = sheetEntry.getValue().copy().iterator(); rowIterator.hasNext();) {
        // On stop the seqs found so far are returned.
        if (worker.getImportStart().isStoped()) {
          return failedBillDatas;
        }
        Row row = rowIterator.next();
        String json = (String) row.get("data");
        ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
        boolean needCancel = isNeedCancel(billData, worker, mainSheetName, sheetEntityMap);
        if (needCancel) {
          // A set of seqs is created for a sheet only when its first cancelled row is found.
          Set<Integer> seqs =
              failedBillDatas.computeIfAbsent(sheetEntry.getKey(), val -> new HashSet<>(16));
          Integer seq = row.getInteger("seq");
          seqs.add(seq);
        }
      }
    }
    worker.getImportStart().getMonitor().addExpenseStatistics("validateRelationEntityData",
        System.currentTimeMillis() - start, true);
    LOGGER.info("validateRelationEntityData_end.");
    return failedBillDatas;
  }

  /**
   * Decides whether a row must be cancelled because of a failed linked record; main rows look at
   * failed values of child sheets, child rows at failed values of the main sheet.
   */
  private static boolean isNeedCancel(ImportBillData billData, ImportWorker worker,
      String mainSheetName, Map<String, String> sheetEntityMap) {
    ImportContext importContext = worker.getImportStart().getImportContext();
    Map<String, String> entityRelationField = importContext.getEntityRelationField();
    // Maps sheet name to the link values of failed rows; only the keys are checked, the values are
    // markers.
    ConcurrentHashMap<String, Map<Object, Object>> failedBillDataFieldVaues =
        importContext.getBaseDataContainer().getValidateFailedBillDataFieldVaues();
    if (mainSheetName.equalsIgnoreCase(billData.getSheetName())) {
      Iterator<Entry<String, Map<Object, Object>>> iterator =
          failedBillDataFieldVaues.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<String, Map<Object, Object>> next = iterator.next();
        // The main sheet's own entry and entries without values are not compared with a main row.
        if (mainSheetName.equalsIgnoreCase(next.getKey()) || next.getValue() == null) {
          continue;
        }
        JSONObject mainObj = billData.getData().getJSONObject(billData.getMainEntityId());
        // The relation of that sheet's entity; split[1] names the field read from the main row.
        String childEntityField = entityRelationField.get(sheetEntityMap.get(next.getKey()));
        if (StringUtils.isEmpty(childEntityField)) {
          continue;
        }
        String[] split = StringUtils.split(childEntityField, ",");
        Object fieldVal = ImportUtil.getBillDataValue(split[1], mainObj);
        if (fieldVal == null) {
          continue;
        }
        // The main value is also recorded under the main sheet, so child rows linked to this main
        // row are cancelled by the branch below.
        if (next.getValue().containsKey(fieldVal)) {
          Map<Object, Object> mainSheetFailedBillData = failedBillDataFieldVaues
              .computeIfAbsent(mainSheetName, val -> Maps.newHashMapWithExpectedSize(16));
          mainSheetFailedBillData.put(fieldVal, new Object());
          writeEntityErrorLog(billData, worker);
          return true;
        }
        // TODO:目前只关联一个实体
        return false;
      }
    } else {
      // With nothing recorded for the main sheet, no child row is cancelled.
      Map<Object, Object> mainFailedValues = failedBillDataFieldVaues.get(mainSheetName);
      if (mainFailedValues == null) {
        return false;
      }
      JSONObject childObj = billData.getData().getJSONObject(billData.getMainEntityId());
      // For a child row, getMainEntityId is its own entity, so this finds its
      // "childField,mainField" relation.
      String childEntityField = entityRelationField.get(billData.getMainEntityId());
      String[] split = StringUtils.split(childEntityField, ",");
      // split[0] is the child's link field; after main row "A01" is cancelled, a child with
      // parentno "A01" under relation "parentno,number" is cancelled too, with an exact-match
      // lookup.
      Object fieldVal = ImportUtil.getBillDataValue(split[0], childObj);
      if (fieldVal == null) {
        return false;
      }
      if (mainFailedValues.containsKey(fieldVal)) {
        writeEntityErrorLog(billData, worker);
        return true;
      }

    }
    return false;
  }

  /**
   * Logs the cancelled row's sheet and row span with a localized message, then lowers the count of
   * successfully validated bills by one, since this bill will not be stored.
   */
  private static void writeEntityErrorLog(ImportBillData billData, ImportWorker worker) {
    ImportContext importContext = worker.getImportStart().getImportContext();
    ImportRowErrorLog errorLog = new ImportRowErrorLog(billData.getSheetName(),
        billData.getStartIndex(), billData.getEndIndex(),
        ResManager.loadKDString("因为关联实体数据校验失败，当前实体数据也被迫取消入库。",
            "EntityRelationInStoreService_0", "hrmp-hies-import", new Object[0]),
        importContext.getImportLog());
    worker.getImportStart().writeRowErrorLog(errorLog);
    importContext.getSuccessedValidateBillCount().getAndDecrement();
  }

  /**
   * 把主实体sheet放到第一个，先校验主实体数据
   */
  private static LinkedHashMap<String, DataSet> reOrderBy(Map<String, DataSet> dataSetMap,
      String mainSheetName) {
    // A LinkedHashMap keeps the order in which sheets will be validated.
    LinkedHashMap<String, DataSet> newMap = new LinkedHashMap<>();
    if (dataSetMap.containsKey(mainSheetName)) {
      newMap.put(mainSheetName, dataSetMap.get(mainSheetName));
    }
    // Re-putting the main sheet keeps its first position, as LinkedHashMap order does not change
    // on re-insert; other sheets follow in the source map's iteration order.
    dataSetMap.forEach((key, val) -> newMap.put(key, val));
    return newMap;
  }
}
