/*
 * Stages the bills parsed from each import sheet in per-sheet algo-engine data sets and later
 * replays them to an import worker. The constructor reads the template's entity relations so that
 * related entities and the main entity know which relation fields to store as extra columns. The
 * calls must come in this order for each sheet: createDataSetBuilder fixes the column layout and
 * creates the builder, save appends rows under a lock on that builder, buildDataSet turns every
 * builder into a DataSet, and putToOutQueue reads the rows back and skips bills that cover logged
 * row errors. If the assessed sheet size exceeds the free heap, the layout gets extra boolean
 * placeholder columns, and a static flag on TempStoreDispatcher marks that one sheet until it has
 * been drained.
 */
package kd.hr.impt.core.tempstore.algo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.BillDataSizeAssessTask;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 算法引擎数据管理器（当前只管理DataSet）
 */
@ExcludeFromJacocoGeneratedReport
public class AlgoManager {
    private static final Log LOGGER = LogFactory.getLog(AlgoManager.class);
    /**
     * The seq and data columns that lead every row; createColums and save both start writing
     * relation and placeholder cells at this offset, so the two must agree.
     */
    private final int defaultColumsCount = 2;
    /**
     * Set on the first relation field whose language map has no value for the current language, so
     * the error is logged and traced only once per manager.
     */
    private volatile boolean canNotDealRelateField = false;
    public static final String COL_DATA = "data";
    public static final String COL_SEQ = "seq";
    private Map<String/*sheet name*/, DataSet> dataSetMap;
    private Map<String/*sheet name*/, DataSetBuilder> builderMap;
    /**
     * Number of boolean placeholder columns per sheet; a sheet with no entry has none, and save
     * treats that as zero.
     */
    private Map<String/*sheet name*/, Integer> fillExtentColumsMap;
    /**
     * Next seq value per sheet; createColums resets it to 0, and save reads and writes it back
     * while holding the builder lock.
     */
    private Map<String/*sheet name*/, Integer> seqMap;
    /**
     * For a related entity this holds its first relation-left field; for the main entity it holds
     * the right fields joined with a leading comma, for example ",name,number".
     */
    private Map<String/*main or sub entity id*/, String/*related fields*/> extentColumsMap;
    /**
     * The sheet that triggered placeholder columns; putToOutQueue clears it together with the
     * static flag once that sheet has been replayed.
     */
    private String hasExtentSheetName;
    private boolean mainEntityHasData = true;

    /**
     * get data set
     *
     * @return
     */
    public Map<String, DataSet> getDataSetMap() {
        return dataSetMap;
    }

    public Map<String, DataSetBuilder> getBuilderMap() {
        return builderMap;
    }

    /**
     * set data set
     *
     * @param dataSetMap
     */
    public void setDataSetMap(Map<String, DataSet> dataSetMap) {
        this.dataSetMap = dataSetMap;
    }

    public boolean isMainEntityHasData() {
        return mainEntityHasData;
    }

    public void setMainEntityHasData(boolean mainEntityHasData) {
        this.mainEntityHasData = mainEntityHasData;
    }

    private ImportStart importStart;

    public AlgoManager(ImportStart importStart) {
        this.dataSetMap = Maps.newHashMapWithExpectedSize(6);
        this.builderMap = Maps.newHashMapWithExpectedSize(6);
        this.fillExtentColumsMap = Maps.newHashMapWithExpectedSize(6);
        this.seqMap = Maps.newHashMapWithExpectedSize(6);

        this.importStart = importStart;
        DynamicObject tpl = this.importStart.getImportContext().getTpl();
        String mainEntityId = tpl.getString("entity.id");
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        // Sized by the relation count, although the main entity also takes an entry.
        this.extentColumsMap = Maps.newHashMapWithExpectedSize(entityrelation.size());
        for (DynamicObject child : entityrelation) {
            String entityId = child.getString("rentity.id");
            String relationleftprop = child.getString("relationleftprop");
            String relationrightprop = child.getString("relationrightprop");
            if (StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(relationrightprop)) {
                // Keeps the text after the first dot, so "a.name" becomes "name"; with no dot
                // indexOf gives -1 and the whole string is kept.
                relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
                relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);
                String fields = this.extentColumsMap.get(entityId);
                // Only the first relation of an entity is stored; later relations of the same
                // entity do not change its entry.
                if (StringUtils.isBlank(fields)) {
                    this.extentColumsMap.put(entityId, relationleftprop);
                }
                String mainEntityfields = this.extentColumsMap.get(mainEntityId);
                // Starts from an empty string, so the first right field gives ",name" and the next
                // gives ",name,number"; the comma-prefixed contains check keeps a field from being
                // appended twice.
                mainEntityfields = StringUtils.isBlank(mainEntityfields) ? "" : mainEntityfields;
                if (!mainEntityfields.contains(',' + relationrightprop)) {
                    this.extentColumsMap.put(mainEntityId, mainEntityfields + ',' + relationrightprop);
                }
            }
        }

    }


    /**
     * save data to data set
     *
     * @param datas
     */
    public void save(List<ImportBillData> datas) {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        // The first bill decides the sheet, entity and builder for the whole list, so the list
        // must be non-empty and come from one sheet.
        ImportBillData billData = datas.get(0);
        String entityId = importContext.getSheetEntityMap().get(billData.getSheetName());
        Integer needFillColumCount = this.fillExtentColumsMap.get(billData.getSheetName());
        DataSetBuilder dataSetBuilder = builderMap.get(billData.getSheetName());
        // The builder must already exist from createDataSetBuilder; synchronizing on a null
        // builder throws NullPointerException.
        synchronized (dataSetBuilder) {
            // The seq value is read and written back inside the lock, so concurrent saves to one
            // sheet get consecutive, non-overlapping numbers.
            Integer seq = seqMap.get(billData.getSheetName());
            for (ImportBillData data : datas) {
                // A stop request ends the loop; rows appended so far stay in the builder and their
                // seq is still stored.
                if (importStart.isStoped()) {
                    break;
                }
                String str = JSONObject.toJSONString(data);
                if (needFillColumCount == null) {
                    needFillColumCount = 0;
                }
                // The row width must match the layout from createColums: for example, 3
                // placeholders plus 1 relation field gives 2 + 3 + 1 = 6 cells.
                int count = needFillColumCount + defaultColumsCount;
                String entitytype = importContext.getTpl().getString("entitytype");
                String[] split = new String[0];
                if ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS()) {
                    String fields = this.extentColumsMap.get(entityId);
                    if (StringUtils.isNotBlank(fields)) {
                        split = StringUtils.split(fields, ",");
                        count += split.length;
                        LOGGER.info("entityId="+entityId+",save_split.length="+split.length);
                    }
                    //todo 添加右侧，目前仅处理一次导入一个附属实体的情况，二次或多次导入多个附属实体
                }
                Object[] objects = new Object[count];
                objects[0] = seq++;
                objects[1] = str;
                int offset = 2;
                String val = "";
                LOGGER.info("save_count="+count+",split.length="+split.length);
                for (int i = 0; i < split.length; i++){
                    val = "";
                    String[] splitAttr = StringUtils.split(split[i],".");
                    // A field of the form "a.b" is read as property b of nested object a in the
                    // entity's JSON; any other form is looked up directly on the entity.
                    if (splitAttr.length == 2){
                        JSONObject colVal = data.getData().getJSONObject(entityId).getJSONObject(splitAttr[0]);
                        val =  colVal.getString(splitAttr[1]);
                    }else {
                        Object obj = data.getData().getJSONObject(entityId).get(split[i]);
                        if (obj instanceof JSONObject){
                            JSONObject jobj = (JSONObject) obj;
                           // Multi-language values are keyed by the current request language; if
                           // that key is empty, the whole object's string form is stored instead.
                           String fval =  jobj.getString(RequestContext.get().getLang().toString());
                           if(StringUtils.isNotEmpty(fval)){
                               val = fval;
                           }else{
                               if (!this.canNotDealRelateField){
                                   this.canNotDealRelateField = true;
                                   LOGGER.error("canNotDealRelateField_occured."+"entityId="+entityId+",field="+split[i]+",obj="+jobj.toJSONString());
                                   importStart.getMonitor().getImportTrace().getOther().put("canNotDealRelateField",true);
                               }
                               val = String.valueOf(obj);
                           }
                        }else {
                         val = String.valueOf(obj);
                        }
                    }
                    objects[offset++] = val;
                }
                // Placeholder cells only take up space in the data set, so each is filled with
                // false.
                for (int i = 0; i < needFillColumCount; i++) {
                    objects[offset++] = false;
                }
                dataSetBuilder.append(objects);
            }
            seqMap.put(billData.getSheetName(), seq);
        }
        importStart.getMonitor().addExpenseStatistics("put_dataSet_" + billData.getSheetName(), System.currentTimeMillis() - start, false);
        // The count is the full list size, even if a stop request cut the loop short.
        importStart.getMonitor().addMEMSTotalCount("dataSet_" + billData.getSheetName() + "_count", datas.size());
    }

    /**
     * get job from dataset to out queue
     *
     * @param worker
     */
    public void putToOutQueue(String sheetName, ImportWorker worker) {
        // buildDataSet must have run first; before that the sheet has no DataSet here.
        DataSet dataSet = dataSetMap.get(sheetName);
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext() && !importStart.isStoped()) {
            Row next = iterator.next();
            String json = (String) next.get(COL_DATA);
            ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
            int retryCount = 100;
            // Bills whose row range holds a logged error are not sent on; isFailedValidateData
            // counts them as finished instead.
            if (!isFailedValidateData(billData)) {
                worker.putToOutQueue(billData, retryCount);
            }
        }
        // Once the sheet with placeholder columns has been replayed, the static flag is cleared so
        // another sheet can get them; this also runs after an early stop.
        if (sheetName.equals(this.hasExtentSheetName)){
            TempStoreDispatcher.hasExtentColum = false;
            this.hasExtentSheetName = null;
        }
    }

    /**
     * build data set
     */
    public void buildDataSet() {
        Iterator<Map.Entry<String, DataSetBuilder>> iterator = builderMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DataSetBuilder> next = iterator.next();
            // Every builder is built again on each call, and the new DataSet replaces any earlier
            // one for that sheet.
            DataSet dataSet = next.getValue().build();
            dataSetMap.put(next.getKey(), dataSet);
        }
    }

    /**
     * create data set builder
     *
     * @param tempBilldatas
     */
    public void createDataSetBuilder(List<ImportBillData> tempBilldatas) {
        ImportContext importContext = importStart.getImportContext();
        String sheetName = tempBilldatas.get(0).getSheetName();
        DataSetBuilder dataSetBuilder = builderMap.get(sheetName);
        // The layout is decided only once per sheet; later calls for the same sheet do nothing.
        if (dataSetBuilder == null) {

            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
            // Free heap in MB, computed as the maximum minus the used amount, for example 8192 -
            // 2048 = 6144.
            long freeMemorySize = (heapMemoryUsage.getMax() - heapMemoryUsage.getUsed()) / 1024 / 1024;
            // Keeps 3024 MB in reserve, so the example gives 6144 - 3024 = 3120 MB available.
            long availableSize = freeMemorySize - 3024;
            Map<String, Integer> resul = null;
            // The wait for a size assessment happens only when the assessment can be triggered;
            // otherwise resul stays null and the default layout is used.
            if (BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
                resul = getAssessSheetDataSize(sheetName, 0);
            }
            int totalSize = 0;
            if (resul != null) {
                totalSize = resul.get("totalSize");
            }
            // Placeholders go to at most one sheet at a time, because the static flag is checked
            // and then set here.
            if (resul != null && TempStoreDispatcher.hasExtentColum == false &&  totalSize > availableSize) {

                importStart.getMonitor().getImportTrace().getMems().put("needAlgoExtentColum", true);
                this.hasExtentSheetName = sheetName;
                TempStoreDispatcher.hasExtentColum = true;
                int totalCount = resul.get("totalCount");
                int perSize = resul.get("perSize");
                // The shortfall goes back to bytes in long arithmetic: totalSize 4000 with 3120
                // available gives 880 MB, which is 922746880 bytes; with perSize 1000 that makes
                // diffCount 922746.
                long differSize = (totalSize - availableSize) * 1024 * 1024;
                int diffCount = (int) (differSize / perSize);

                int global_max_cells = AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt();
                int relateColumCount = 0;
                String entitytype = importContext.getTpl().getString("entitytype");
                if ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS()) {
                    String entityId = importContext.getSheetEntityMap().get(sheetName);
                    String fields = this.extentColumsMap.get(entityId);
                    if (StringUtils.isNotBlank(fields)) {
                        String[] split1 = StringUtils.split(fields, ",");
                        relateColumCount = split1.length;
                    }
                }
                // fill placeholder columns so that the data set exceeds the global cell limit by the missing memory
                int needFillCellCount = global_max_cells - totalCount * (defaultColumsCount + relateColumCount);
                // For example, with a global limit of 1000000, 10000 rows and 2 columns,
                // needFillCellCount is 980000; adding 922746 and dividing by 10000 gives 190.27,
                // which rounds up to 191 columns per row.
                int needFillColumCount = (int) Math.ceil((double) (needFillCellCount + diffCount) / totalCount);

                Map<String, Object> map = createColums(sheetName, needFillColumCount);
                String[] fileds = (String[]) map.get("fileds");
                DataType[] types = (DataType[]) map.get("types");
                RowMeta meta = new RowMeta(fileds, types);
                DataSetBuilder builder = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
                builderMap.put(sheetName, builder);
                this.fillExtentColumsMap.put(sheetName, needFillColumCount);
                // The trace stores the same map object, so it also shows entries added for later
                // sheets.
                importStart.getMonitor().getImportTrace().getOther().put("fillExtentColums", this.fillExtentColumsMap);
            } else {
                // Default layout: seq, data and any relation columns, with no placeholders.
                Map<String, Object> map = createColums(sheetName, 0);
                String[] fileds = (String[]) map.get("fileds");
                DataType[] types = (DataType[]) map.get("types");
                RowMeta meta = new RowMeta(fileds, types);
                DataSetBuilder builder = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
                builderMap.put(sheetName, builder);
            }
        }
    }

    /**
     * create colums
     *
     * @param placeholdersColumCount
     * @return
     */
    private Map<String, Object> createColums(String sheetName, int placeholdersColumCount) {
        // Creating the layout is what starts the sheet's seq numbering at 0, so save must not run
        // for a sheet before this.
        this.seqMap.put(sheetName,0);
        ImportContext importContext = importStart.getImportContext();
        int count = placeholdersColumCount + defaultColumsCount;
        String[] split = new String[0];
        String entitytype = importContext.getTpl().getString("entitytype");
        // Relation columns are added only for MEMS templates that need relations stored, the same
        // condition save uses to fill them.
        if ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS()) {
            String entityId = importContext.getSheetEntityMap().get(sheetName);
            String fields = this.extentColumsMap.get(entityId);
            if (StringUtils.isNotBlank(fields)) {
                split = StringUtils.split(fields, ",");
                count += split.length;
                LOGGER.info("entityId="+entityId+",createColums_split.length="+split.length);
            }
            //todo 添加右侧，目前仅处理一次导入一个附属实体的情况，二次或多次导入多个附属实体
        }
        String[] fileds = new String[count];
        DataType[] types = new DataType[count];
        fileds[0] = COL_SEQ;
        types[0] = DataType.LongType;
        fileds[1] = COL_DATA;
        types[1] = DataType.StringType;
        int offset = 2;
        LOGGER.info("createColums_count="+count+",split.length="+split.length);
        for (int i = 0; i < split.length; i++){
            // Relation columns are named after the field strings, including dotted ones such as
            // "a.b".
            fileds[offset] = split[i];
            types[offset++] = DataType.StringType;
        }
        for (int i = 0; i < placeholdersColumCount; i++) {
            // Placeholder columns are named "@0", "@1" and so on.
            fileds[offset] = "@"+i;
            types[offset++] = DataType.BooleanType;
        }
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("fileds", fileds);
        map.put("types", types);
        map.put("relateColumCount", types);
        return map;
    }



    /**
     * get temp store data size
     *
     * @return
     */
    private Map<String, Integer> getAssessSheetDataSize(String sheetName, int repeat) {
        // The map fills in asynchronously, so a missing entry is polled again after 500 ms.
        ImportContext importContext = importStart.getImportContext();
        Map<String, Integer> result = importContext.getSheetDataSizeMap().get(sheetName);
        if (result != null) {
            return result;
        } else {
            // Calls with repeat 0 to 5 sleep and retry, and the call with 6 gives up: that is 7
            // lookups and about 3 seconds in all before null is returned.
            if (repeat > 5) {
                return null;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            return getAssessSheetDataSize(sheetName, ++repeat);
        }
    }

    /**
     * is failed validateData
     *
     * @param billData
     * @return
     */
    private boolean isFailedValidateData(ImportBillData billData) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importStart.getImportContext().getImportLog().getRowErrors();
        ConcurrentHashMap<Integer, ImportRowErrorLog> integerImportRowErrorLogConcurrentHashMap = rowErrors.get(billData.getSheetName());
        // A sheet with no logged errors, or no entry at all, lets the bill through.
        if (ObjectUtils.isNotEmpty(integerImportRowErrorLogConcurrentHashMap)) {
            Enumeration<Integer> keys = integerImportRowErrorLogConcurrentHashMap.keys();
            while (keys.hasMoreElements()) {
                Integer row = keys.nextElement();
                // The bill covers rows startIndex to endIndex inclusive; for example, with start
                // 10, end 12 and an error at row 11, the bill is skipped.
                if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
                    // A skipped bill still counts toward the finished total, so progress can reach
                    // completion without it.
                    importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData,importStart.getImportContext().isEnableRowStatistics()));
                    return true;
                }
            }
        }
        return false;
    }
}
