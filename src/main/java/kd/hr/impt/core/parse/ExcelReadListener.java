/*
 * Turns the rows of an import workbook into bill records, one sheet at a time, as the EasyExcel
 * reader feeds them in. The first row of a sheet names the entities. From it handleEntityRow
 * builds column spans, and data rows are split by those spans. Row 4 supplies the field keys, and
 * a later row supplies the field display names; both are stored in the import context. Each data
 * row either starts a new JSON bill or is added as entry data to the current one. Bills leave
 * through pushBillData, and doAfterAllAnalysed flushes the last bill and clears the sheet state.
 */
package kd.hr.impt.core.parse;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;

/**
 * @description : 动态表头的Excel解析
 */
public class ExcelReadListener extends AnalysisEventListener<Map<Integer, String>> {
    private static final Log LOGGER = LogFactory.getLog(ExcelReadListener.class);
    /**
     * Base-data field keys for each entity number, filled by getAllBaseDataFieldKeys. It is not
     * cleared at sheet end, so a later sheet overwrites the entry for the same entity.
     */
    private final Map<String, Set<String>> allBaseDataFieldKeys = new HashMap<>();
    /**
     * Multi-select base-data field keys for each entity number, filled together with
     * allBaseDataFieldKeys.
     */
    private final Map<String, Set<String>> allMulBaseDataFieldKeys = new HashMap<>();
    /**
     * Maps each entity or entry name from the entity row to the set of column indexes it covers.
     * Spans for a repeated name are merged, and the map is cleared when a sheet ends.
     */
    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();
    /**
     * Filled only in MESS mode: the main entity and its related entities mapped to their column
     * spans. groupByEntity uses it to split a row per entity.
     */
    private final Map<String, Set<Integer>> entityToColNum = new HashMap<>();
    /**
     * For each entity and field key, a map whose "name" and "number" entries give the JSON
     * property names used for base-data values.
     */
    Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;
    private Parser parser;
    private String tplType;
    /**
     * Template field settings for each entity and level-one field key. Their "imptattr" value
     * decides whether a cell is split as number##name.
     */
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;
    /**
     * True when the template entitytype is "MESS". It switches parsing to per-entity grouping of
     * columns.
     */
    private boolean isMESS;
    /**
     * A cell whose text equals this value is stored as null. When there is no system parameter it
     * stays null, and String.equals(null) never matches.
     */
    private String setNullIdentify;
    /**
     * 当前正在处理的主实体编码，由实体行解析得到，sheet解析结束后置为null
     */
    private String curMainEntityNum;
    /**
     * Set on every head and data event, so a pushed bill carries the sheet it was read from.
     */
    private String currentSheetName;
    /**
     * Holds the size of the last field-key map built from row 4.
     */
    private int curCellTotalIndex;
    /**
     * Reassigned by rowConvertJson and addNewEntryBatch to the current entity's set before
     * buildDataMap reads it.
     */
    private Set<String> curEntityAllBaseDataKeys = new HashSet<>();
    private Set<String> curEntityAllMulBaseDataKeys = new HashSet<>();
    /**
     * 第4行
     */
    private Map<Integer, String> fieldNumRow;

    /****************************************************************************************************
     * billIndex的变更时机：每推送一个数据体后自增
     ****************************************************************************************************/
    private int billIndex = 1;

    /****************************************************************************************************
     * startIndex的变更时机：1、创建新的数据体时，设置为curExcelIndex；
     * 2、sheet解析结束后，设置为0
     ****************************************************************************************************/
    private int startIndex = 0;

    /**
     * 每一个ImportBillData都会维护startIndex和endIndex，对于只有一行的单据startIndex==endIndex，对于多行的单据，这两个值不同。
     * <p>
     * endIndex的变更时机：1、创建新的数据体时，设置为startIndex；
     * 2、读取到属于同一数据体的数据行时，endIndex+1
     */
    private int endIndex = 0;
    /**
     * excel当前行Index
     */
    private int curExcelIndex = 0;
    /**
     * The bill currently being built, keyed by entity number. It is null between bills, because
     * pushBillData clears it.
     */
    private JSONObject data;
    /**
     * Created lazily and holds the zero-based reader row index of each empty data row in the
     * sheet.
     */
    private Set<Integer> emptyRowIndex;

    /****************************************************************************************************
     * lastHeaderRow的变更时机：读取到新数据体的首行时
     ****************************************************************************************************/
    private Map<Integer, String> lastHeaderRow;

    /**
     * Reads the template and context settings once per listener. For "localupload" templates it
     * also builds a sheet-name-to-read-row map; when sheet names repeat, the first entry is kept.
     */
    public ExcelReadListener(Parser parser) {
        this.parser = parser;
        DynamicObject tplDy = parser.getImportStart().getImportContext().getTpl();
        this.isMESS = tplDy.get("entitytype").equals("MESS");
        this.tplType = tplDy.getString("importtype");
        this.tplFieldConfig = parser.getImportStart().getImportContext().getTplFieldConfig();
        this.entityBdFieldMainPropName = parser.getImportStart().getImportContext().getEntityBdFieldMainPropName();
        DynamicObject sysParamsDy = parser.getImportStart().getImportContext().getSysParam();
        if (sysParamsDy != null) {
            setNullIdentify = sysParamsDy.getString("setnullparam");
        }
        if ("localupload".equalsIgnoreCase(tplDy.getString("tplgenmode"))) {
            DynamicObjectCollection collection = tplDy.getDynamicObjectCollection("entryentity");
            parser.getImportStart().getImportContext().setReadRowOfSheetName(
                    collection.stream()
                            .collect(Collectors.toMap(dy -> dy.getString("sheetname"),
                                    dy -> dy.getInt("sheetreadrow"), (x1, x2) -> x1)));
        }
    }

    // 监听表头数据(表头可能分多行)
    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext analysisContext) {
        // For every sheet except the first effective one, the reader's head row is the entity row,
        // so it is handled here. The first sheet's entity row arrives later through invoke.
        currentSheetName = analysisContext.readSheetHolder().getSheetName();
        // Null cells are removed so that only filled columns start a span in getIntegerSetMap.
        headMap.values().removeIf(Objects::isNull);
        boolean isFirstSheet = parser.getImportStart().getImportContext().getEffectSheetNames().get(0).equalsIgnoreCase(currentSheetName);
        if (!isFirstSheet) {
            // Column 0 counts as an error column when its split value is empty. In that case the
            // entity name is read from column 1.
            parser.getImportStart().getImportContext().setHasErrorRow(StringUtils.isEmpty(HIESUtil.getSplitValue(headMap.get(0))));
            handleEntityRow(headMap);
        }
    }

    @Override
    public void invoke(Map<Integer, String> rowData, AnalysisContext analysisContext) {
        // The reader's zero-based row index; curExcelIndex below is one-based.
        Integer rowIndex = analysisContext.readRowHolder().getRowIndex();
        currentSheetName = analysisContext.readSheetHolder().getSheetName();
        rowData.values().removeIf(Objects::isNull);
        curExcelIndex = rowIndex + 1;
        // Once the import is stopped, rows are skipped without being counted.
        if (parser.getImportStart().isStoped()) {
            return;
        }
        boolean isFirstSheet = parser.getImportStart().getImportContext().getEffectSheetNames().get(0).equalsIgnoreCase(currentSheetName);
        // The first sheet has an extra leading row, so its row indexes are shifted down by one.
        // For example, rowIndex 1 there becomes currRowNum 0, the entity row.
        int currRowNum = isFirstSheet ? rowIndex - 1 : rowIndex;

        // Used when no per-sheet read row is configured.
        int fieldNameRowNum = 4;
        if (parser.getImportStart().getImportContext().getReadRowOfSheetName() != null) {
            int readRowOfSheetName = parser.getImportStart().getImportContext().getReadRowOfSheetName()
                    .getOrDefault(currentSheetName, 6);
            // 默认的字段名称在第6行,sheet不同的startIndex是字段名称所在的行之前的那一行，如果是首个sheet，多一个错误信息行
            fieldNameRowNum = isFirstSheet ? readRowOfSheetName - 3 : readRowOfSheetName - 2;
        }
        try {
            // The first sheet's entity row, since invokeHeadMap skips that sheet.
            if (currRowNum == 0) {
                parser.getImportStart().getImportContext().setHasErrorRow(StringUtils.isEmpty(HIESUtil.getSplitValue(rowData.get(0))));
                // 第1行
                handleEntityRow(rowData);
            } else if (currRowNum == 3) {
                // 第4行
                fieldNumRow = rowData;
                // 如果第一个sheet存在错误行，整体偏移量+1列
                int offSet = parser.getImportStart().getImportContext().isHasErrorRow() ? 1 : 2;
                // The offset turns a reader column index into the sheet column passed to
                // tranDecimalToBase26. It is 1 when an error column exists and 2 otherwise.
                if (isMESS) {
                    // The field-key row is split per entity, so each entity gets its own
                    // field-key-to-column map.
                    Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
                    this.groupByEntity(rowData, rowDataGroup);
                    rowDataGroup.forEach((entityNum, mapTemp) -> {
                        // cellRowIndex存储字段编码与列号的对应信息（A、B...），非直观的数字。
                        Map<String, String> map1 = Maps.newHashMapWithExpectedSize(rowData.size());
                        mapTemp.forEach((key, value) -> {
                            // 字段编码重复时后面的列覆盖前面的列
                            map1.put(value, HIESUtil.tranDecimalToBase26(key + offSet));
                        });
                        parser.getImportStart().getImportContext().setCellIndexOfEntities(entityNum, map1);
                        // Inside the loop this is overwritten, so it ends as the size of the last
                        // entity visited in HashMap order.
                        curCellTotalIndex = map1.size();
                    });
                } else {
                    // Non-MESS sheets register the whole row under the current main entity.
                    Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                    rowData.forEach((key, value) -> {
                        map.put(value, HIESUtil.tranDecimalToBase26(key + offSet));
                    });
                    parser.getImportStart().getImportContext().setCellIndexOfEntities(curMainEntityNum, map);
                    curCellTotalIndex = map.size();
                }
            } else if (currRowNum == fieldNameRowNum) {
                // The field-name row is stored the other way round: column label to display name,
                // per entity.
                int offSet = parser.getImportStart().getImportContext().isHasErrorRow() ? 1 : 2;
                if (isMESS) {
                    Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
                    this.groupByEntity(rowData, rowDataGroup);
                    rowDataGroup.forEach((entityNum, mapTemp) -> {
                        Map<String, String> map1 = Maps.newHashMapWithExpectedSize(rowData.size());
                        mapTemp.forEach((key, value) -> {
                            map1.put(HIESUtil.tranDecimalToBase26(key + offSet), value);
                        });
                        parser.getImportStart().getImportContext().setCellNameIndexOfEntities(entityNum, map1);
                    });
                } else {
                    Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                    rowData.forEach((key, value) -> {
                        map.put(HIESUtil.tranDecimalToBase26(key + offSet), value);
                    });
                    parser.getImportStart().getImportContext().setCellNameIndexOfEntities(curMainEntityNum, map);
                }
            } else if (currRowNum > fieldNameRowNum) {
                // Every row after the field-name row is a data row.
                handDataRow(rowData);
            }
        } catch (Throwable exception) {
            LOGGER.error("ExcelImportSheetHandler.handleRow() error:", exception);
            throw exception;
        }
        // 记录当前正在处理的行数
        parser.getImportStart().getImportContext().addParserCount();
    }

    /**
     * 处理表头
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleEntityRow(Map<Integer, String> entityRowData) {
        // Loads base-data keys for the main entity (and related entities in MESS mode), then
        // rebuilds the column spans from this row.
        ImportContext importContext = parser.getImportStart().getImportContext();
        // With an error column, column 0 holds error text, so the entity name sits in column 1.
        String entityName = importContext.isHasErrorRow() ? entityRowData.get(1) : entityRowData.get(0);
        // 当前sheet的主实体
        curMainEntityNum = HIESUtil.getSplitValue(entityName);
        // 主实体字段是基础资料的key
        getAllBaseDataFieldKeys(curMainEntityNum);
        if (isMESS) {
            // Related entities come from the template's entityrelation rows, and each one has its
            // base-data keys loaded.
            DynamicObjectCollection entityRelationCollection = importContext.getTpl().getDynamicObjectCollection("entityrelation");
            // 处理获取子实体相应的数据
            List<String> entityRelation = Lists.newArrayListWithExpectedSize(entityRelationCollection.size());
            for (DynamicObject dynamicObject : entityRelationCollection) {
                String relationEntityNum = dynamicObject.getString("rentity.number");
                getAllBaseDataFieldKeys(relationEntityNum);
                entityRelation.add(relationEntityNum);
            }
            // Only columns naming the main entity or a related entity are kept. Each of these
            // spans then runs up to the next kept column, not the next filled one.
            Map<Integer, String> relationRowData = new HashMap<>(entityRowData.size());
            entityRowData.forEach((key, value) -> {
                String splitValue = HIESUtil.getSplitValue(value);
                // 只保存主实体及关联实体的列号信息
                if (entityRelation.contains(splitValue) || splitValue.equals(curMainEntityNum)) {
                    relationRowData.put(key, splitValue);
                }
            });
            // 实体级别
            Map<Integer, Set<Integer>> entityInt2Range = getIntegerSetMap(relationRowData);
            // A later column with the same entity name replaces the earlier span here, unlike
            // entryToColNum, which unions spans.
            relationRowData.forEach((key, value) -> {
                entityToColNum.put(HIESUtil.getSplitValue(value), entityInt2Range.get(key));
            });
            LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entityToColNum:{}", entityToColNum);
        }
        // 分录级别
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        // Example: row {0:"A",3:"B",5:"C"} gives A→{0,1,2}, B→{3,4} and C→{5..499}.
        entityRowData.forEach((key, value) -> {
            String splitValue = HIESUtil.getSplitValue(value);
            // The set from int2Range is extended in place, so it becomes the union of the old and
            // new spans for that name.
            Set<Integer> integers = int2Range.get(key);
            if (entryToColNum.get(splitValue) != null) {
                integers.addAll(entryToColNum.get(splitValue));
            }
            entryToColNum.put(splitValue, integers);
        });
        LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entryToColNum:{}", entryToColNum);
    }

    @ExcludeFromJacocoGeneratedReport
    private void handDataRow(Map<Integer, String> rowData) {
        // 数据行
        int currRowNum = curExcelIndex - 1;
        // An empty row ends the current bill: its index is recorded, the bill is pushed, and
        // lastHeaderRow is cleared so the next row cannot be matched against it.
        if (rowData.size() == 0) {
            if (emptyRowIndex == null) {
                emptyRowIndex = Sets.newHashSet();
            }
            emptyRowIndex.add(currRowNum);
            if (data != null) {
                ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, currentSheetName, billIndex, startIndex, endIndex, parser.getImportStart().getImportContext().getTpl());
                importBillData.setOpType(tplType);
                pushBillData(importBillData);
                billIndex++;
                this.lastHeaderRow = null;
            }
            return;
        }
        // 存在错误信息列时去掉首列
        if (parser.getImportStart().getImportContext().isHasErrorRow()) {
            // Removing key 0 keeps every other key unchanged, so column indexes still line up with
            // entryToColNum and fieldNumRow.
            rowData.remove(0);
        }
        // This is a live key view of rowData.
        Set<Integer> fieldRange = rowData.keySet();
        // The columns of the main entity's own span. When the entity row produced no span for it,
        // every data row of the sheet is ignored.
        Set<Integer> colIndexOfEntity = entryToColNum.get(curMainEntityNum);
        // Logs the column spans once, on the first data row of a default layout.
        if (currRowNum == 5) {
            LOGGER.info("ExcelImportSheetHandler.handDataRow(),curMainEntityNum:{},entryToColNum:{}",
                    curMainEntityNum, entryToColNum);
        }
        if (colIndexOfEntity == null) {
            return;
        }
        // Stays empty for non-MESS sheets, where rowConvertJson reads rowData directly.
        Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
        if (isMESS) {
            // 对每一行数据进行实体分离
            this.groupByEntity(rowData, rowDataGroup);
        }
        // 当前数据行是否有主实体列的数据,判断fieldRange和colIndexOfEntity
        boolean isNotSameOne = fieldRange.stream().anyMatch(colIndexOfEntity::contains);

        // 二次判断：主实体列的值与上一个数据体首行lastHeaderRow完全相同时，视为同一个数据体
        if (this.lastHeaderRow != null && isNotSameOne && currRowNum > 5) {
            // The flag stays true only when every main-entity column is equal in this row and in
            // the bill's first row, with two nulls counting as equal. Then the row continues the
            // bill. A row equal in every column still starts a new bill. Example: main columns
            // {0..4}, last {0:"E1",5:"a"}, current {0:"E1",5:"b"}, so the flag is true and the row
            // is appended.
            AtomicBoolean flag = new AtomicBoolean(true);
            if (lastHeaderRow.equals(rowData)) {
                flag.set(false);
            } else {
                colIndexOfEntity.forEach(num -> {
                    String value1 = lastHeaderRow.get(num);
                    String value2 = rowData.get(num);
                    if ((value1 != null && !value1.equals(value2))
                            || (value2 != null && !value2.equals(value1))) {
                        flag.set(false);
                    }
                });
            }

            if (flag.get()) {
                isNotSameOne = false;
            }
        }
        // lastHeaderRow moves only when a bill starts, so later rows are compared with the bill's
        // first row.
        if (isNotSameOne) {
            this.lastHeaderRow = rowData;
            // 不是同一个数据体，创建新的数据体
            this.buildNewBillData(rowData, rowDataGroup);
        } else if (data == null) {
            // A detail row right after an empty row has no current bill, so it starts one.
            this.buildNewBillData(rowData, rowDataGroup);
        } else {
            // Each continuation row widens the bill's row range by one.
            endIndex++;
            if (isMESS) {
                // 基于实体的分组数据添加处理
                rowDataGroup.forEach(this::addNewEntryBatchByIsMESS);
            } else {
                // In non-MESS mode, continuation rows add only entry data to the main entity
                // object.
                this.addNewEntryBatch(curMainEntityNum, rowData, data.getJSONObject(curMainEntityNum));
            }
        }
    }

    /**
     * Each cell goes to the first entity whose span contains its column, and cells outside all
     * spans are dropped. Spans from one entity row do not overlap, so at most one entity matches.
     */
    @ExcludeFromJacocoGeneratedReport
    private void groupByEntity(Map<Integer, String> rowData, Map<String, Map<Integer, String>> rowDataGroup) {
        rowData.forEach((key1, value) -> {
            Optional<Map.Entry<String, Set<Integer>>> optional = entityToColNum.entrySet().stream().filter(key -> key.getValue().contains(key1)).findFirst();
            if (optional.isPresent()) {
                // getOrDefault followed by put stores the new map the first time an entity is
                // seen.
                Map<Integer, String> orDefault = rowDataGroup.getOrDefault(optional.get().getKey(), new HashMap<>());
                orDefault.put(key1, value);
                rowDataGroup.put(optional.get().getKey(), orDefault);
            }
        });
    }

    /**
     * 新的数据体，进行新的data创建，数据对象合并主、副表数据
     *
     * @param rowData
     */
    private void buildNewBillData(Map<Integer, String> rowData, Map<String, Map<Integer, String>> rowDataGroup) {
        // The previous bill must be pushed first, because pushBillData nulls data and the new bill
        // is then built in its place.
        if (this.data != null) {
            // 推送上一个数据体
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, currentSheetName,
                    billIndex, startIndex, endIndex, parser.getImportStart().getImportContext().getTpl());
            importBillData.setOpType(tplType);
            this.pushBillData(importBillData);
            billIndex++;
        }
        // In MESS mode, the main entity's object is merged in at the top level, while each related
        // entity is stored as a one-element array.
        if (this.isMESS) {
            data = new JSONObject();
            rowDataGroup.forEach((key, value) -> {
                if (key.equals(curMainEntityNum)) {
                    data.putAll(this.rowConvertJson(key, value));
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(this.rowConvertJson(key, value).getJSONObject(key));
                    data.put(key, jsonArray);
                }
            });
        } else {
            // In non-MESS mode, rowConvertJson already returns {entity: fields}, which becomes the
            // whole bill.
            data = this.rowConvertJson(curMainEntityNum, rowData);
        }
        // startIndex and endIndex are one-based sheet rows, and both begin at this row.
        startIndex = curExcelIndex;
        endIndex = startIndex;
    }

    /**
     * 当前行数据转成jsonObject
     * <p>
     * data = {
     * "entityA": {
     * "number": "测试",
     * "name": "测试",
     * "entryN": [{
     * number: "a"，
     * name:"b"
     * }]
     * }
     * }
     */
    private JSONObject rowConvertJson(String curEntityId, Map<Integer, String> rowData) {
        // Map<entityid, Map<key, value>>
        JSONObject dataMap = new JSONObject(rowData.size());
        // Main-entity fields go straight into this object. Each entry is held as an array with one
        // object carrying this row's values.
        JSONObject entityLevelMap = new JSONObject(rowData.size());
        curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
        curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
        for (Map.Entry<Integer, String> row : rowData.entrySet()) {
            Integer index = row.getKey();
            // 跳过错误信息列
            if (parser.getImportStart().getImportContext().isHasErrorRow() && index == 0) {
                continue;
            }
            // The entity is found by column span. A column outside every span gets the empty key.
            Optional<Map.Entry<String, Set<Integer>>> optional = entryToColNum.entrySet().stream().filter(key -> key.getValue().contains(index)).findFirst();
            String entityKey = optional.isPresent() ? optional.get().getKey() : "";
            boolean isMainEntity = entityKey.equalsIgnoreCase(curEntityId);
            // Columns with no field key in row 4 are skipped.
            String fieldKey = fieldNumRow.get(index);
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            // 主实体不放入entityLevelMap，分录放入JSONArray
            Object fieldLevelMap = entityLevelMap.computeIfAbsent(entityKey, key -> {
                // Map.computeIfAbsent stores nothing when the function returns null, so
                // main-entity columns fall through to the plain branch.
                if (isMainEntity) {
                    return null;
                } else {
                    return new JSONArray();
                }
            });
            // A value that is not an array was stored earlier under this key and is written into
            // directly.
            if (null != fieldLevelMap) {
                // 分录
                if (fieldLevelMap instanceof JSONArray) {
                    // 分录首行数据map
                    Object tempMap = ((JSONArray) fieldLevelMap).size() > 0 ? ((JSONArray) fieldLevelMap).get(0) : new JSONObject();
                    // The same object is updated for every column of the entry, so the array
                    // always holds a single element.
                    this.buildDataMap(curEntityId, row, fieldKey, tempMap);
                    ((JSONArray) fieldLevelMap).clear();
                    ((JSONArray) fieldLevelMap).add(tempMap);
                } else {
                    this.buildDataMap(curEntityId, row, fieldKey, fieldLevelMap);
                }
            } else {
                // 主表字段
                this.buildDataMap(curEntityId, row, fieldKey, entityLevelMap);
            }
        }
        // The result is wrapped as {curEntityId: fields}, and callers unwrap it with
        // getJSONObject(key).
        dataMap.put(curEntityId, entityLevelMap);
        return dataMap;
    }


    /**
     * 主表或者分录字段的取值处理（包括基础资料的编码名称、多选基础资料的编码名称）
     *
     * @param curEntityId    当前实体编码
     * @param row            当前字段行数据
     * @param fieldKey       当前字段编码-数据中作为key
     * @param dataMapList    存储数据集合
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildDataMap(String curEntityId, Map.Entry<Integer, String> row, String fieldKey, Object dataMapList) {
        // The configured null marker becomes a real null before any conversion.
        String rowValue = row.getValue().equals(setNullIdentify) ? null : row.getValue();
        JSONObject dataMap = new JSONObject();
        // Nothing is written when no target object exists.
        if (dataMapList == null) {
            return;
        } else if (dataMapList instanceof JSONObject) {
            dataMap = (JSONObject) dataMapList;
            // The first field written into an object stamps it with its one-based sheet row.
            dataMap.putIfAbsent("$excelIndex", curExcelIndex);
        }
        String baseDataFormatValue = "";
        // The template setting is looked up by level-one key, so "org.number" uses the config for
        // "org".
        DynamicObject fieldDy = tplFieldConfig.get(curEntityId).get(ImportUtil.getLevelOneKey(fieldKey));
        if (!ObjectUtils.isEmpty(fieldDy)) {
            baseDataFormatValue = fieldDy.getString("imptattr");
        }
        Map<String, Map<String, Object>> entityFieldProName = entityBdFieldMainPropName.get(curEntityId);
        // Dotted keys are always routed to putMulLevelDataMap, whatever the imptattr value.
        if (fieldKey.contains(".")) {
            this.putMulLevelDataMap(fieldKey, rowValue, dataMap);
        } else if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormatValue)
                && rowValue != null) {
            // Single-select base data in number_name format becomes an object holding both number
            // and name.
            this.putBaseDataMap(rowValue, fieldKey, dataMap, entityFieldProName);
        } else if (curEntityAllMulBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormatValue)
                && rowValue != null) {
            // 多选基础资料以逗号分隔，每一项转为json array中的一个元素
            String[] splits = rowValue.split(",");
            // Example: "A01##Alpha,B02" gives [{number:A01,name:Alpha},{number:B02,name:""}]. Both
            // items carry $bdSplit, because the check is made on the whole cell text.
            Map<String, Object> fieldProName = entityFieldProName.get(ImportUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            JSONArray tempArray = new JSONArray();
            for (String split : splits) {
                String[] temp = split.split("##");
                JSONObject tempJson = new JSONObject();
                tempJson.put(realNumber, temp[0]);
                tempJson.put(realName, temp.length > 1 ? temp[1] : "");
                if (rowValue.contains("##")) {
                    tempJson.put("$bdSplit", "##");
                }
                tempArray.add(tempJson);
            }
            dataMap.put(fieldKey, tempArray);
        } else {
            // Plain fields, and base data in any other format or with null values, are stored as
            // the raw text.
            dataMap.put(fieldKey, rowValue);
        }
    }

    private void putMulLevelDataMap(String fieldKey, String rowValue, JSONObject dataMap) {
        // Only the first two segments are used. Example: "org.number" gives splitFirst "org" and
        // splitSecond "number".
        String[] split = fieldKey.split("\\.");
        String splitFirst = split[0];
        String splitSecond = split[1];
        // In a multi-select field, "a,b" first becomes [{number:a},{number:b}]. If a later column
        // such as "org.name"="x,y" finds the array already present, it appends {name:"x,y"} as a
        // single item.
        if (curEntityAllMulBaseDataKeys.contains(splitFirst)) {
            if (rowValue == null) {
                dataMap.put(splitFirst, null);
            } else {
                JSONArray map = new JSONArray();
                Arrays.stream(rowValue.split(",")).forEach(array -> {
                    JSONObject temp1 = new JSONObject();
                    temp1.put(splitSecond, array);
                    map.add(temp1);
                });
                JSONArray jobjs = (JSONArray) dataMap.get(splitFirst);
                if (jobjs == null) {
                    dataMap.put(splitFirst, map);
                } else {
                    JSONObject temp = new JSONObject();
                    temp.put(splitSecond, rowValue);
                    jobjs.add(temp);
                }
            }
        } else {
            // A null cell in a single-select base-data subfield sets the whole field to null.
            if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && rowValue == null) {
                dataMap.put(splitFirst, null);
                return;
            }
            // Subfields of one field merge into one object. Example: "org.number"=A and
            // "org.name"=B give {org:{number:A,name:B}}.
            JSONObject map;
            if (dataMap.containsKey(splitFirst)) {
                map = dataMap.getJSONObject(splitFirst);
            } else {
                map = new JSONObject();
            }
            map.put(splitSecond, rowValue);
            dataMap.put(split[0], map);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap, Map<String, Map<String, Object>> entityFieldProName) {
        // Example: "A01##Alpha" gives {number:A01,name:Alpha,$bdSplit:"##"}, and "A01" gives an
        // empty name and no $bdSplit. The real property names come from entityFieldProName.
        if (rowValue == null) {
            dataMap.put(fieldKey, null);
        } else {
            Map<String, Object> fieldProName = entityFieldProName.get(ImportUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            String[] split = rowValue.split("##");
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if (rowValue.contains("##")) {
                tempJson.put("$bdSplit", "##");
            }
            dataMap.put(fieldKey, tempJson);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void addNewEntryBatchByIsMESS(String curEntityNum, Map<Integer, String> rowData) {
        // Takes one entity's slice of a continuation row. If the slice has no cell in the entity's
        // own span, only its entries are added, to the last record. Otherwise a related entity
        // gets a new array element.
        Set<Integer> fieldRange = rowData.keySet();
        // This is null when the entity name never appeared in the entity row.
        Set<Integer> integers = entryToColNum.get(curEntityNum);
        Object dataObject = data.get(curEntityNum);
        if (fieldRange.stream().noneMatch(integers::contains)) {
            if (dataObject instanceof JSONArray) {
                // The last array element is passed as the target, so its entries grow in place.
                int size = ((JSONArray) dataObject).size() - 1;
                JSONObject jsonObject = ((JSONArray) dataObject).getJSONObject(size);
                this.addNewEntryBatch(curEntityNum, rowData, jsonObject);
                ((JSONArray) dataObject).remove(size);
                ((JSONArray) dataObject).add(jsonObject);
                // addNewEntryBatch puts the element itself under curEntityNum in data, and this
                // put restores the array.
                data.put(curEntityNum, dataObject);
            } else {
                this.addNewEntryBatch(curEntityNum, rowData, (JSONObject) dataObject);
            }
        } else {
            if (dataObject instanceof JSONArray) {
                ((JSONArray) dataObject).add(this.rowConvertJson(curEntityNum, rowData).getJSONObject(curEntityNum));
                // The fresh record is built from the row like a bill's first row, entry arrays
                // included.
                data.put(curEntityNum, dataObject);
            } else if (dataObject instanceof JSONObject) {
                this.addNewEntryBatch(curEntityNum, rowData, (JSONObject) dataObject);
            }
        }
    }

    /**
     * 添加同一数据行的分录数据
     *
     * @param curEntityId
     * @param rowData
     */
    private void addNewEntryBatch(String curEntityId, Map<Integer, String> rowData, JSONObject entityLevelMap) {
        // Map<entityid, Map<key, value>>
        curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
        curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
        // Starts with one empty object for each span name except the target entity. A cell inside
        // the target's own span finds no object, so buildDataMap ignores it.
        JSONObject entryMap = new JSONObject();
        entryToColNum.keySet().stream().filter(field -> !field.equals(curEntityId)).forEach(entityKey1 -> {
            entryMap.put(entityKey1, new JSONObject());
        });
        for (Map.Entry<Integer, String> ob : rowData.entrySet()) {
            Integer index = ob.getKey();
            String fieldKey = fieldNumRow.get(index);
            Optional<Map.Entry<String, Set<Integer>>> findFirst = entryToColNum.entrySet().stream().filter(key -> key.getValue().contains(index)).findFirst();
            if (!findFirst.isPresent()) {
                LOGGER.info("ExcelImportSheetHandler.addNewEntryBatch(),entryToColNum:{},index:{},fieldKey:{}", entryToColNum, index, fieldKey);
                continue;
            }
            String entityKey = findFirst.get().getKey();
            JSONObject fieldLevelMap = entryMap.getJSONObject(entityKey);
            // fieldKey may be null for a column missing from row 4. buildDataMap receives it
            // unchecked.
            this.buildDataMap(curEntityId, ob, fieldKey, fieldLevelMap);
            entryMap.put(entityKey, fieldLevelMap);
        }
        // Each non-empty entry object is appended to that entry's array, and the array is created
        // if absent. Empty objects, for entries with no cells in this row, are skipped.
        for (Map.Entry<String, Object> entity : entryMap.entrySet()) {
            Object fieldLevelMap = entityLevelMap.get(entity.getKey());
            if (fieldLevelMap == null && !entity.getKey().equalsIgnoreCase(curEntityId)) {
                fieldLevelMap = entityLevelMap.computeIfAbsent(entity.getKey(), val -> new JSONArray());
            }
            if (fieldLevelMap instanceof JSONArray) {
                if (!ObjectUtils.isEmpty(entity.getValue())) {
                    ((JSONArray) fieldLevelMap).add(entity.getValue());
                }
            }
        }
        // The target object is written back into the bill under the entity key.
        data.put(curEntityId, entityLevelMap);
    }

    /**
     * 推送单据数据
     *
     * @param billData <>
     */
    private void pushBillData(ImportBillData billData) {
        // The afterParseBillData plugin event fires before the bill is queued, so plugins see it
        // first.
        ImportContext importContext = parser.getImportStart().getImportContext();
        // 解析单据数据后事件
        AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(importContext, billData);
        HRImpPluginEngine.fireImptPluginEvent(parser.getImportStart(), "afterParseBillData", args);
        int retryCount = 100;
        // The bill goes to the parser's output queue with a retry count of 100.
        parser.putToOutQueue(billData, retryCount);
        // The bill count is added through ImportUtil, which is passed whether row statistics are
        // enabled.
        int count = ImportUtil.statisticsBillCount(billData, importContext.isEnableRowStatistics());
        importContext.addTotalBillCount(count);
        // 收集数据体样本用于数据大小评估
        this.collectBillDataToAssess(billData);
        // 把当前数据体置为null，后续处理重新初始化
        this.data = null;
    }

    @ExcludeFromJacocoGeneratedReport
    private void collectBillDataToAssess(ImportBillData billData) {
        Parser parser = this.parser;
        ImportContext importContext = parser.getImportStart().getImportContext();
        // At most 10 bills per sheet are sampled. The tenth submits one assess task to the pool,
        // and the list never grows after that.
        if (BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
            List<ImportBillData> importBillData = parser.getSheetDataSamplingMap()
                    .computeIfAbsent(billData.getSheetName(), ob -> new ArrayList<>(10));
            if (importBillData.size() < 10) {
                importBillData.add(billData);
                if (importBillData.size() == 10) {
                    parser.getImportStart().getPool().submit(new BillDataSizeAssessTask(this.parser, importBillData));
                }
            }
        }
    }

    /**
     * 获取实体中是基础资料类型的字段key
     *
     * @param entityId <>
     */
    private void getAllBaseDataFieldKeys(String entityId) {
        // A blank entity id is only logged, and no keys are stored for it.
        if (StringUtils.isBlank(entityId)) {
            LOGGER.warn("ExcelImportSheetHandler_getAllBaseDataFieldKeys(),entityId is null");
            return;
        }
        // Metadata is fetched on every call, and the result replaces any earlier key sets for the
        // id.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        Set<String> allKeys = new HashSet<>();
        Set<String> allMulKeys = new HashSet<>();
        HIESUtil.getAllBDFieldKeys(entityType.getProperties(), allKeys, allMulKeys);
        allBaseDataFieldKeys.put(entityId, allKeys);
        allMulBaseDataFieldKeys.put(entityId, allMulKeys);
    }

    /**
     * Runs when a sheet has been read. billIndex, fieldNumRow, lastHeaderRow and endIndex are not
     * reset, so bill numbering continues across sheets.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // 推送最后一个数据体
        if (this.data != null) {
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, currentSheetName, billIndex,
                    startIndex, endIndex, parser.getImportStart().getImportContext().getTpl());
            importBillData.setOpType(tplType);
            this.pushBillData(importBillData);
            billIndex++;
        }
        if (emptyRowIndex == null) {
            emptyRowIndex = Sets.newHashSet();
        }
        // An empty set is reported for a sheet with no empty rows.
        parser.getImportStart().getImportContext().getImportLog().addEmptyRowIndex(currentSheetName, emptyRowIndex);
        // 重置sheet级别的状态
        this.emptyRowIndex = Sets.newHashSet();
        this.curMainEntityNum = null;
        this.startIndex = 0;
        this.entryToColNum.clear();
        this.entityToColNum.clear();
    }

    /**
     * Each filled column owns the columns from itself up to the next filled column, and the last
     * one runs to 499. A last key of 500 or more gets an empty span.
     */
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        Arrays.sort(integers);
        for (int index = 0; index < integers.length; index++) {
            int end = index + 1 < integers.length ? integers[index + 1] : 500;
            Set<Integer> range = new HashSet<>(rowData.size());
            for (int count = integers[index]; count < end; count++) {
                range.add(count);
            }
            int2Range.put(integers[index], range);
        }
        return int2Range;
    }
}
