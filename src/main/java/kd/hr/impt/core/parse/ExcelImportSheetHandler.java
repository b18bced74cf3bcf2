/*
 * Turns the rows of an import Excel sheet, passed one at a time to handleRow, into one JSON
 * package per bill and hands each finished bill to the parser's output queue. The first rows of a
 * sheet describe its layout. The entity row maps entity numbers to column sets, the field-code row
 * maps columns to field keys, and the field-name row maps column labels to names. Each later row
 * is data. A data row with values in the main entity's columns closes the open bill and starts a
 * new one, other data rows add entry records to it, and an empty row only closes it. The open bill
 * is kept in data. pushBillData fires the afterParseBillData plugin event, queues the bill and
 * samples it, and endDocument flushes the last bill and resets the per-sheet column maps.
 */
package kd.hr.impt.core.parse;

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
import java.util.Map.Entry;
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
 * Fields hold the layout learned from the header rows and the bill under construction, so the
 * entity row must be handled before the code row, and both before any data row.
 */
@Deprecated
@ExcludeFromJacocoGeneratedReport
public class ExcelImportSheetHandler extends SheetHandler {
	private static final Log LOGGER = LogFactory.getLog(ExcelImportSheetHandler.class);
	/**
	 * Entity number to the keys of its single-select base data fields, and in the next map its
	 * multi-select ones, both filled by getAllBaseDataFieldKeys.
	 */
	private final Map<String, Set<String>> allBaseDataFieldKeys = new HashMap<>();
	private final Map<String, Set<String>> allMulBaseDataFieldKeys = new HashMap<>();
	/**
	 * Label from the entity row to every column index it covers, merged when the same label
	 * appears in several regions.
	 */
	private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();
	/**
	 * Filled only for MESS templates: main and related entity numbers to their column sets, used
	 * by groupByEntity.
	 */
	private final Map<String, Set<Integer>> entityToColNum = new HashMap<>();
	/**
	 * Entity number, then level-one field key, then a map whose "number" and "name" entries give
	 * the property names used for base data values.
	 */
	Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;
	private String tplType;
	private Map<String, Map<String, DynamicObject>> tplFieldConfig;
	private boolean isMESS;
	private Parser importWorker;
	private String setNullIdentify;
	private String curMainEntityNum;
	/**
	 * Set by rowConvertJson and addNewEntryBatch for the entity being converted and read by
	 * buildDataMap and putMulLevelDataMap, so those setters must run first.
	 */
	private Set<String> curEntityAllBaseDataKeys = new HashSet<>();
	private Set<String> curEntityAllMulBaseDataKeys = new HashSet<>();
	/**
	 * Column index to field key, taken from the field-code row.
	 */
	private Map<Integer, String> fieldNumRow;
	private int billIndex = 1;
	/**
	 * One-based sheet rows of the open bill: startIndex is its first row and endIndex grows with
	 * each detail row.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	/**
	 * One-based number of the row being handled, stored in each JSON object as $excelIndex.
	 */
	private int curExcelIndex = 0;
	/**
	 * The open bill; null when no bill is open, which pushBillData restores after each flush.
	 */
	private JSONObject data;
	private Set<Integer> emptyRowIndex;
	/**
	 * Last row that opened a bill, used to recognise repeated header rows.
	 */
	private ParsedRow lastHeaderRow;

	public ExcelImportSheetHandler() {
	}

	/**
	 * Caches template settings; MESS mode comes from the template's entitytype, and for locally
	 * uploaded templates each sheet's header read row comes from the template entries, keeping the
	 * first value when a sheet name repeats.
	 */
	public ExcelImportSheetHandler(Parser parser) {
		importWorker = parser;
		DynamicObject tplDy = parser.getImportStart().getImportContext().getTpl();
		isMESS = tplDy.get("entitytype").equals("MESS");
		tplType = tplDy.getString("importtype");
		tplFieldConfig = parser.getImportStart().getImportContext().getTplFieldConfig();
		entityBdFieldMainPropName = parser.getImportStart().getImportContext().getEntityBdFieldMainPropName();
		DynamicObject sysParamsDy = parser.getImportStart().getImportContext().getSysParam();
		if (sysParamsDy != null) {
			setNullIdentify = sysParamsDy.getString("setnullparam");
		}

		if ("localupload".equalsIgnoreCase(tplDy.getString("tplgenmode"))) {
			DynamicObjectCollection collection = tplDy.getDynamicObjectCollection("entryentity");
			parser.getImportStart().getImportContext().setReadRowOfSheetName(collection.stream().collect(Collectors.toMap(dy -> dy.getString("sheetname"),
					dy2 -> dy2.getInt("sheetreadrow"), (x1, x2) -> x1)));
		}
	}

	@Override
	public void handleRow(ParsedRow row) {
		// Set before the stop check, e.g. parser row 9 becomes 10.
		curExcelIndex = row.getRowNum() + 1;
		// A stopped import returns here, so the row is neither parsed nor counted.
		if (importWorker.getImportStart().isStoped()) {
			return;
		}
		// 第一个页签有特殊处理
		boolean isFirstSheet = effectSheetNames.get(0).equalsIgnoreCase(this.getCurrentSheetName());
		// 当前行 - 1

		int currRowNum = isFirstSheet ? row.getRowNum() - 1 : row.getRowNum();
		// 读取字段名称的行数
		int fieldNameRowNum = 4;
		if (importWorker.getImportStart().getImportContext().getReadRowOfSheetName() != null) {
			// A sheet missing from the map uses 6, then 3 is taken off on the first sheet and 2
			// elsewhere, e.g. 6 gives 3 and 4; without the map the name row is 4. A result of 3
			// never reaches the name-row branch because the code-row check comes first.
			fieldNameRowNum = importWorker.getImportStart().getImportContext().getReadRowOfSheetName().getOrDefault(this.getCurrentSheetName(), 6);
			fieldNameRowNum = isFirstSheet ? fieldNameRowNum - 3 : fieldNameRowNum - 2;
		}
		try {
			Map<Integer, String> rowData = row.getData();

			// Row 0 is the entity row; a blank first cell means column 0 holds error descriptions,
			// which shifts later lookups and offsets.
			if (currRowNum == 0) {
				importWorker.getImportStart().getImportContext()
						.setHasErrorRow(StringUtils.isEmpty(HIESUtil.getSplitValue(rowData.get(0))));
				handleEntityRow(row);
			} else if (currRowNum == 3) {// 字段编码行
				fieldNumRow = rowData;
				// Converts a zero-based key into the column label stored in the context, e.g. key
				// 4 with an error column becomes tranDecimalToBase26(5).
				int offSet = importWorker.getImportStart().getImportContext().isHasErrorRow() ? 1 : 2;
				// In MESS mode each entity gets its own code-to-label map, which needs
				// entityToColNum from the entity row.
				if (isMESS) {
					Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
					groupByEntity(row, rowDataGroup);
					rowDataGroup.forEach((entityNum, mapTemp) -> {
						Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
						// When two columns carry the same field code, the later one processed
						// overwrites the earlier.
						mapTemp.forEach((key, value) -> map.put(value, HIESUtil.tranDecimalToBase26(key + offSet)));
						importWorker.getImportStart().getImportContext().setCellIndexOfEntities(entityNum, map);
					});
				} else {
					Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
					rowData.forEach((key, value) -> map.put(value, HIESUtil.tranDecimalToBase26(key + offSet)));
					importWorker.getImportStart().getImportContext().setCellIndexOfEntities(curMainEntityNum, map);
				}

			} else if (currRowNum == fieldNameRowNum) {
				// 字段名称行，记录列号与字段名称的对应关系
				int offSet = importWorker.getImportStart().getImportContext().isHasErrorRow() ? 1 : 2;
				// Same grouping as the code row, but the map runs from column label to field name.
				if (isMESS) {
					Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
					groupByEntity(row, rowDataGroup);
					rowDataGroup.forEach((entityNum, mapTemp) -> {
						Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
						mapTemp.forEach(
								(key, value) -> map.put(HIESUtil.tranDecimalToBase26(key + offSet), value));
						importWorker.getImportStart().getImportContext().setCellNameIndexOfEntities(entityNum, map);
					});
				} else {
					Map<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
					rowData.forEach((key, value) -> map.put(HIESUtil.tranDecimalToBase26(key + offSet), value));
					importWorker.getImportStart().getImportContext().setCellNameIndexOfEntities(curMainEntityNum,
							map);
				}
			} else if (currRowNum > fieldNameRowNum) {
				handDataRow(row);
			}
		} catch (Throwable exception) {
			// Logged and rethrown, so a failing row is not counted below.
			LOGGER.error("ExcelImportSheetHandler.handleRow() error:", exception);
			throw exception;
		}
		// Counts every handled row, layout rows included.
		importWorker.getImportStart().getImportContext().addParserCount();
	}

	@ExcludeFromJacocoGeneratedReport
	private void handleEntityRow(ParsedRow row) {
		Map<Integer, String> entityRowData = row.getData();
		ImportContext importContext = importWorker.getImportStart().getImportContext();
		// With an error column, the entity number is read from cell 1 instead of cell 0.
		String entityName = importContext.isHasErrorRow() ? row.get(1) : row.get(0);
		curMainEntityNum = HIESUtil.getSplitValue(entityName);
		// Metadata for the main entity is loaded here, before rowConvertJson needs its base data
		// key sets.
		getAllBaseDataFieldKeys(curMainEntityNum);

		if (isMESS) {
			// 根据关联实体构建实体关系Map
			DynamicObjectCollection entityRelationCollection = importContext.getTpl()
					.getDynamicObjectCollection("entityrelation");
			// Related entities also get their base data keys loaded, since MESS rows are converted
			// per entity.
			List<String> entityRelation = Lists.newArrayListWithExpectedSize(entityRelationCollection.size());
			for (DynamicObject dynamicObject : entityRelationCollection) {
				String relationEntityNum = dynamicObject.getString("rentity.number");
				getAllBaseDataFieldKeys(relationEntityNum);
				entityRelation.add(relationEntityNum);
			}
			// 只保留主实体和关联实体的列
			Map<Integer, String> relationRowData = new HashMap<>(entityRowData.size());
			// Cells naming anything other than the main or a related entity are dropped, so entry
			// labels get no region in entityToColNum.
			entityRowData.forEach((key, value) -> {
				String splitValue = HIESUtil.getSplitValue(value);
				if (entityRelation.contains(splitValue) || splitValue.equals(curMainEntityNum)) {
					relationRowData.put(key, splitValue);
				}
			});
			Map<Integer, Set<Integer>> entityInt2Range = getIntegerSetMap(relationRowData);
			// If one entity label appears twice, the later region replaces the earlier one here,
			// unlike the merge below.
			relationRowData.forEach((key, value) -> entityToColNum.put(HIESUtil.getSplitValue(value),
					entityInt2Range.get(key)));
			LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entityToColNum:{}", entityToColNum);
		}
		Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
		entityRowData.forEach((key, value) -> {
			String splitValue = HIESUtil.getSplitValue(value);
			Set<Integer> integers = int2Range.get(key);
			// Merging keeps every region, e.g. columns {1,2} and {7,8} under the same label give
			// {1,2,7,8}.
			if (entryToColNum.get(splitValue) != null) {
				// 同一实体分布在多个区域时合并列号
				integers.addAll(entryToColNum.get(splitValue));
			}
			entryToColNum.put(splitValue, integers);
		});
		LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entryToColNum:{}", entryToColNum);
	}

	@ExcludeFromJacocoGeneratedReport
	private void handDataRow(ParsedRow row) {
		// Unlike handleRow, this is the raw parser row number, without the first-sheet shift.
		int currRowNum = row.getRowNum();
		// 判断是否空行
		if (row.getData().size() == 0) {
			if (emptyRowIndex == null) {
				emptyRowIndex = Sets.newHashSet();
			}
			emptyRowIndex.add(currRowNum);
			if (data != null) {
				ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, this.getCurrentSheetName(),
						billIndex, startIndex, endIndex, importWorker.getImportStart().getImportContext().getTpl());
				importBillData.setOpType(tplType);
				pushBillData(importBillData);
				billIndex++;
			}
			return;
		}

		// Removing cell 0 changes the row itself, so the column checks below and lastHeaderRow
		// never see the error text.
		if (importWorker.getImportStart().getImportContext().isHasErrorRow()) {
			// 第一个单元格是错误描述列
			row.getData().remove(0);
		}
		Set<Integer> fieldRange = row.getData().keySet();
		Set<Integer> colIndexOfEntity = entryToColNum.get(curMainEntityNum);
		if (currRowNum == 5) {
			LOGGER.info("ExcelImportSheetHandler.handDataRow(),curMainEntityNum:{},entryToColNum:{}", curMainEntityNum,
					entryToColNum);
		}
		// Rows are ignored while the main entity has no known columns.
		if (colIndexOfEntity == null) {
			return;
		}

		Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
		if (isMESS) {
			// MESS 类型按实体分组
			groupByEntity(row, rowDataGroup);
		}
		// Any filled main-entity column marks the row as the start of a new bill.
		boolean isNotSameOne = fieldRange.stream().anyMatch(colIndexOfEntity::contains);
		// 多级表头可能会保留下来，需要过滤掉
		if (lastHeaderRow != null && isNotSameOne && currRowNum > 5) {
			AtomicBoolean flag = new AtomicBoolean(true);
			// A row equal to the last header row in every cell still starts a new bill.
			if (lastHeaderRow.getData().equals(row.getData())) {
				flag.set(false);
			} else {
				// Any main-entity column that differs, or is filled on only one side, means the
				// row is not a repeat.
				colIndexOfEntity.forEach(num -> {
					String value1 = lastHeaderRow.get(num);// 上一行的根据列号取值
					String value2 = row.get(num);// 当前行的数据
					if ((value1 != null && !value1.equals(value2)) || (value2 != null && !value2.equals(value1))) {
						// 只要有一个不相等或者一个为null,就说明不是多级表头
						flag.set(false);
					}
				});
			}
			// Main-entity columns equal to the last header row while other cells differ: the row
			// is handled as a detail row of the open bill.
			if (flag.get()) {
				// 两行相同，说明是多级表头
				isNotSameOne = false;
			}
		}

		if (isNotSameOne) {
			lastHeaderRow = row;
			buildNewBillData(row, rowDataGroup);
		} else if (data == null) {
			// A detail row right after an empty row has no current bill, so it starts one.
			buildNewBillData(row, rowDataGroup);
		} else {
			// 只有明细数据
			endIndex++;
			// In MESS mode each entity group updates its own part of the bill; otherwise the whole
			// row is added under the main entity.
			if (isMESS) {
				rowDataGroup.forEach(this::addNewEntryBatchByIsMESS);
			} else {
				// A bill is always open here, so data is not null.
				addNewEntryBatch(curMainEntityNum, row.getData(), data.getJSONObject(curMainEntityNum));
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void groupByEntity(ParsedRow row, Map<String, Map<Integer, String>> rowDataGroup) {
		Map<Integer, String> rowData = row.getData();
		rowData.forEach((key, value) -> {
			Optional<Entry<String, Set<Integer>>> optional = entityToColNum.entrySet().stream()
					.filter(item -> item.getValue().contains(key)).findFirst();
			if (optional.isPresent()) {
				// The inner map is put back each time, so a group created by getOrDefault is kept.
				Map<Integer, String> orDefault = rowDataGroup.getOrDefault(optional.get().getKey(), new HashMap<>());
				orDefault.put(key, value);
				rowDataGroup.put(optional.get().getKey(), orDefault);
			}
		});
	}

	private void buildNewBillData(ParsedRow row, Map<String, Map<Integer, String>> rowDataGroup) {
		// Any open bill is flushed first, which also resets data to null.
		if (data != null) {
			ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, this.getCurrentSheetName(),
					billIndex, startIndex, endIndex, importWorker.getImportStart().getImportContext().getTpl());
			importBillData.setOpType(tplType);
			pushBillData(importBillData);
			billIndex++;
		}
		// MESS bills keep the main entity as an object and each other entity as an array of
		// records, starting with this row's record.
		if (isMESS) {
			data = new JSONObject();
			rowDataGroup.forEach((key, value) -> {
				if (key.equals(curMainEntityNum)) {
					// 主实体都是一个JSONObject
					data.putAll(rowConvertJson(key, value));
				} else {
					// 其他实体都是一个JSONArray
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(rowConvertJson(key, value).getJSONObject(key));
					data.put(key, jsonArray);
				}
			});
		} else {
			// Non-MESS bills hold only the main entity key, with entries nested inside it by
			// rowConvertJson.
			data = rowConvertJson(curMainEntityNum, row.getData());
		}
		// Row numbers become one-based, e.g. parser row 7 opens a bill spanning 8 to 8, and two
		// detail rows later endIndex is 10.
		startIndex = row.getRowNum() + 1;
		endIndex = startIndex;
	}

	/**
	 * 将每行的一行数据转换为JSON格式, 格式示例: { "basedata": { "number": "", "name": "" } }
	 * 如果basedata是基础资料实体，那么basedata对象下面该字段类型及支持的格式就和基础资料数据包格式一样
	 */
	private JSONObject rowConvertJson(String curEntityId, Map<Integer, String> rowData) {
		// 每一行数据存入Map
		JSONObject dataMap = new JSONObject(rowData.size());
		// Fields of the requested entity go straight into this object; every other owning entity
		// becomes a one-element array inside it.
		JSONObject entityLevelMap = new JSONObject(rowData.size());
		// Sets the shared key sets that buildDataMap reads for this entity.
		curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
		curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
		for (Entry<Integer, String> row : rowData.entrySet()) {
			Integer index = row.getKey();
			// Skips the error description column when one exists.
			if (importWorker.getImportStart().getImportContext().isHasErrorRow() && index == 0L) {
				continue;
			}
			// Finds the entity whose columns include this cell; the empty key is used when none
			// does.
			Optional<Entry<String, Set<Integer>>> optional = entryToColNum.entrySet().stream()
					.filter(key -> key.getValue().contains(index)).findFirst();
			// optional为空时取不到实体编码，实体字段data就取不到对应的数据
			String entityKey = optional.isPresent() ? optional.get().getKey() : "";

			// Matching is case-insensitive here, while the map lookups elsewhere are exact.
			boolean isMainEntity = entityKey.equalsIgnoreCase(curEntityId);
			String fieldKey = fieldNumRow.get(index);
			// Columns without a field code are skipped.
			if (StringUtils.isBlank(fieldKey)) {
				continue;
			}
			// 分录实体不存在时创建JSONArray，主实体返回null
			Object fieldLevelMap = entityLevelMap.computeIfAbsent(entityKey, key -> {
				// Returning null stores nothing, so the main entity's fields fall through to
				// entityLevelMap.
				if (isMainEntity) {
					return null;
				}
				return new JSONArray();
			});

			if (null != fieldLevelMap) {
				// 处理分录字段
				if (fieldLevelMap instanceof JSONArray) {
					// The array keeps exactly one object that collects all of this entry's fields
					// from the row; clearing and re-adding keeps that single element.
					Object tempMap = ((JSONArray) fieldLevelMap).size() > 0 ? ((JSONArray) fieldLevelMap).get(0)
							: new JSONObject();
					buildDataMap(curEntityId, row, fieldKey, tempMap);
					((JSONArray) fieldLevelMap).clear();
					((JSONArray) fieldLevelMap).add(tempMap);
				} else {
					buildDataMap(curEntityId, row, fieldKey, fieldLevelMap);
				}
				continue;
			}

			// 处理基础字段
			buildDataMap(curEntityId, row, fieldKey, entityLevelMap);
		}
		// Result shape, e.g.
		// {"bill":{"name":"A","$excelIndex":8,"entry":[{"qty":"2","$excelIndex":8}]}}.
		dataMap.put(curEntityId, entityLevelMap);
		return dataMap;
	}

	@ExcludeFromJacocoGeneratedReport
	private void buildDataMap(String curEntityId, Entry<Integer, String> row, String fieldKey, Object dataMapList) {
		// A cell equal to the configured set-null marker becomes null, meaning the field is to be
		// cleared.
		String rowValue = row.getValue().equals(setNullIdentify) ? null : row.getValue();
		JSONObject dataMap = new JSONObject();
		// A null target, such as the main entity's slot in addNewEntryBatch, drops the cell.
		if (dataMapList == null) {
			return;
		}
		if (dataMapList instanceof JSONObject) {
			dataMap = (JSONObject) dataMapList;
			// putIfAbsent keeps the row number of the first cell written into each object.
			dataMap.putIfAbsent("$excelIndex", curExcelIndex);
		}
		String baseDataFormatValue = "";
		// Only fields whose imptattr is number_name get base data objects; others are stored as
		// plain values.
		DynamicObject fieldDy = tplFieldConfig.get(curEntityId).get(ImportUtil.getLevelOneKey(fieldKey));
		if (!ObjectUtils.isEmpty(fieldDy)) {
			baseDataFormatValue = fieldDy.getString("imptattr");
		}
		Map<String, Map<String, Object>> entityFieldProName = entityBdFieldMainPropName.get(curEntityId);
		// Dotted keys are checked first, so they never reach the base data branches below.
		if (fieldKey.contains(".")) {
			// 多级字段，基础资料同时还是多级字段，需要建立Map
			putMulLevelDataMap(fieldKey, rowValue, dataMap);
		} else if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey))
				&& "number_name".equalsIgnoreCase(baseDataFormatValue) && rowValue != null) {
			// 基础资料
			putBaseDataMap(rowValue, fieldKey, dataMap, entityFieldProName);
		} else if (curEntityAllMulBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey))
				&& "number_name".equalsIgnoreCase(baseDataFormatValue) && rowValue != null) {
			// 多选基础资料
			String[] splits = rowValue.split(",");
			// Each comma-separated item becomes one object, e.g. "A01##Alpha,B02" gives
			// {number:A01,name:Alpha} and {number:B02,name:""}, each also carrying $bdSplit
			// because the whole value contains "##".
			Map<String, Object> fieldProName = entityFieldProName.get(ImportUtil.getLevelOneKey(fieldKey));
			String realName = (String) fieldProName.get("name"), realNumber = (String) fieldProName.get("number");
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
			// 普通字段
			dataMap.put(fieldKey, rowValue);
		}
	}

	// 处理基础资料同时还是多级字段的字段，需要建立Map
	private void putMulLevelDataMap(String fieldKey, String rowValue, JSONObject dataMap) {
		// Only the first two parts of the key are used, e.g. "dept.number" gives dept and number.
		String[] split = fieldKey.split("\\.");
		String splitFirst = split[0];
		String splitSecond = split[1];
		// For multi-select base data, a value "X,Y" gives [{number:X},{number:Y}] under the first
		// part.
		if (curEntityAllMulBaseDataKeys.contains(splitFirst)) {
			// 多选基础资料
			if (rowValue == null) {
				dataMap.put(splitFirst, null);
			} else {
				JSONArray map = new JSONArray();
				Arrays.stream(rowValue.split(",")).forEach(array -> {
					JSONObject temp1 = new JSONObject();
					temp1.put(splitSecond, array);
					map.add(temp1);
				});
				// If the array already exists, a single object holding the unsplit value is
				// appended instead.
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
			// A cleared single-select base data field becomes null as a whole, replacing any
			// sub-keys already set.
			if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && rowValue == null) {
				dataMap.put(splitFirst, null);
				return;
			}
			JSONObject map;
			// Sub-keys of one field are merged, e.g. dept.number then dept.name build
			// {dept:{number:..., name:...}}.
			if (dataMap.containsKey(splitFirst)) {
				map = dataMap.getJSONObject(splitFirst);
			} else {
				map = new JSONObject();
			}
			map.put(splitSecond, rowValue);
			dataMap.put(split[0], map);
		}
	}

	// 处理基础资料
	@ExcludeFromJacocoGeneratedReport
	private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap,
			Map<String, Map<String, Object>> entityFieldProName) {
		if (rowValue == null) {
			dataMap.put(fieldKey, null);
		} else {
			// "A01##Alpha" gives {number:A01,name:Alpha,$bdSplit:"##"}, and "A01" gives
			// {number:A01,name:""}, using the property names configured for the field.
			Map<String, Object> fieldProName = entityFieldProName.get(ImportUtil.getLevelOneKey(fieldKey));
			String realName = (String) fieldProName.get("name"), realNumber = (String) fieldProName.get("number");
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
		Set<Integer> fieldRange = rowData.keySet();
		Set<Integer> integers = entryToColNum.get(curEntityNum);
		Object dataObject = data.get(curEntityNum);
		// No cell in the entity's own columns means the row only adds entry records, so they go
		// into the entity's latest record.
		if (fieldRange.stream().noneMatch(integers::contains)) {
			if (dataObject instanceof JSONArray) {
				// The latest record is taken out, updated and put back at the same end of the
				// array.
				int size = ((JSONArray) dataObject).size() - 1;
				JSONObject jsonObject = ((JSONArray) dataObject).getJSONObject(size);
				addNewEntryBatch(curEntityNum, rowData, jsonObject);
				((JSONArray) dataObject).remove(size);
				((JSONArray) dataObject).add(jsonObject);
				// Must follow addNewEntryBatch, which stored the bare record under this key; this
				// puts the array back.
				data.put(curEntityNum, dataObject);
			} else {
				addNewEntryBatch(curEntityNum, rowData, (JSONObject) dataObject);
			}
		} else {
			// A filled own column starts another record of a related entity, appended to its
			// array.
			if (dataObject instanceof JSONArray) {
				((JSONArray) dataObject).add(rowConvertJson(curEntityNum, rowData).getJSONObject(curEntityNum));
				data.put(curEntityNum, dataObject);
			} else if (dataObject instanceof JSONObject) {
				addNewEntryBatch(curEntityNum, rowData, (JSONObject) dataObject);
			}
		}
	}

	private void addNewEntryBatch(String curEntityId, Map<Integer, String> rowData, JSONObject entityLevelMap) {
		// Sets the shared key sets that buildDataMap reads for this entity.
		curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
		curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);

		// 所有实体都需要建立空对象
		JSONObject entryMap = new JSONObject();
		// One empty object per other label in entryToColNum; the current entity gets no slot, so
		// its own cells are dropped.
		entryToColNum.keySet().stream().filter(field -> !field.equals(curEntityId))
				.forEach(entityKey -> entryMap.put(entityKey, new JSONObject()));

		for (Entry<Integer, String> ob : rowData.entrySet()) {
			Integer index = ob.getKey();
			String fieldKey = fieldNumRow.get(index);
			Optional<Entry<String, Set<Integer>>> findFirst = entryToColNum.entrySet().stream()
					.filter(key -> key.getValue().contains(index)).findFirst();
			// Cells outside every known column set are logged and skipped.
			if (!findFirst.isPresent()) {
				LOGGER.info("ExcelImportSheetHandler.addNewEntryBatch(),entryToColNum:{},index:{},fieldKey:{}",
						entryToColNum, index, fieldKey);
				continue;
			}
			String entityKey = findFirst.get().getKey();
			JSONObject fieldLevelMap = entryMap.getJSONObject(entityKey);
			buildDataMap(curEntityId, ob, fieldKey, fieldLevelMap);
			entryMap.put(entityKey, fieldLevelMap);
		}

		for (Entry<String, Object> entity : entryMap.entrySet()) {
			Object fieldLevelMap = entityLevelMap.get(entity.getKey());
			// Entry arrays are created on first use under the entity object.
			if (fieldLevelMap == null && !entity.getKey().equalsIgnoreCase(curEntityId)) {
				fieldLevelMap = entityLevelMap.computeIfAbsent(entity.getKey(), val -> new JSONArray());
			}
			// Entry objects are appended only if ObjectUtils.isEmpty reports them non-empty, so
			// entries with no cells in this row add nothing.
			if (fieldLevelMap instanceof JSONArray && !ObjectUtils.isEmpty(entity.getValue())) {
				((JSONArray) fieldLevelMap).add(entity.getValue());
			}
		}
		// Writes the updated entity object back into the open bill.
		data.put(curEntityId, entityLevelMap);
	}

	@Override
	public void endDocument() {
		// Flushes the bill still open at the end of the sheet.
		if (data != null) {
			ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, this.getCurrentSheetName(),
					billIndex, startIndex, endIndex, importWorker.getImportStart().getImportContext().getTpl());
			importBillData.setOpType(tplType);
			pushBillData(importBillData);
			billIndex++;
		}
		if (emptyRowIndex == null) {
			emptyRowIndex = Sets.newHashSet();
		}
		// Empty row numbers are reported per sheet, as an empty set when none were found.
		importWorker.getImportStart().getImportContext().getImportLog().addEmptyRowIndex(this.getCurrentSheetName(),
				emptyRowIndex);
		emptyRowIndex = Sets.newHashSet();
		curMainEntityNum = null;
		startIndex = 0;
		// Column maps are per sheet and rebuilt from the next sheet's entity row.
		entryToColNum.clear();
		entityToColNum.clear();
	}

	private void pushBillData(ImportBillData billData) {
		ImportContext importContext = importWorker.getImportStart().getImportContext();
		// The plugin event runs before queuing, so handlers see the bill before it leaves this
		// handler.
		AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(importContext, billData);
        /*
          根据插件的名称触发对应的事件
         */
		HRImpPluginEngine.fireImptPluginEvent(importWorker.getImportStart(), "afterParseBillData", args);

		int retryCount = 100;
		// Hands the bill to the parser's output queue, passing 100 as the retry count.
		importWorker.putToOutQueue(billData, retryCount);
		// With row statistics enabled the count can differ from one per bill, as computed by
		// ImportUtil.statisticsBillCount.
		int count = ImportUtil.statisticsBillCount(billData, importContext.isEnableRowStatistics());
		importContext.addTotalBillCount(count);
		collectBillDataToAssess(billData);
		// Closing the open bill here is what lets callers start a new one.
		data = null;
	}

	@ExcludeFromJacocoGeneratedReport
	private void collectBillDataToAssess(ImportBillData billData) {
		Parser parser = importWorker;
		ImportContext importContext = parser.getImportStart().getImportContext();
		// Collects up to 10 bills per sheet as a sample for BillDataSizeAssessTask.
		if (BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
			List<ImportBillData> importBillData = parser.getSheetDataSamplingMap()
					.computeIfAbsent(billData.getSheetName(), ob -> new ArrayList<>(10));
			if (importBillData.size() < 10) {
				importBillData.add(billData);
				if (importBillData.size() == 10) {
					// The task is submitted once, when the tenth bill arrives; later bills are not
					// sampled because the list stays full.
					parser.getImportStart().getPool().submit(new BillDataSizeAssessTask(importWorker, importBillData));
				}
			}
		}
	}

	// 获取实体的所有基础资料字段
	private void getAllBaseDataFieldKeys(String entityId) {
		// Blank entity numbers are logged and leave both caches unchanged.
		if (StringUtils.isBlank(entityId)) {
			LOGGER.warn("ExcelImportSheetHandler_getAllBaseDataFieldKeys(),entityId is null");
			return;
		}
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
		Set<String> allKeys = new HashSet<>(), allMulKeys = new HashSet<>();
		// Fills the single-select and multi-select base data key sets from the entity's metadata
		// properties, replacing any earlier entry for the entity.
		HIESUtil.getAllBDFieldKeys(entityType.getProperties(), allKeys, allMulKeys);
		allBaseDataFieldKeys.put(entityId, allKeys);
		allMulBaseDataFieldKeys.put(entityId, allMulKeys);
	}

}
