/*
 * Holds the shared state of one import task: request context, template and its field settings,
 * source and error file paths, plugin instances, sheet and entity mappings, progress counters and
 * stop flags. Other import code reads and updates it through getters, setters and a few add
 * methods, and most getters hand back the live map, list or counter, so changes made through them
 * change this context directly. Fields marked with both @JsonIgnore and
 * @JSONField(serialize=false) are left out of Jackson and fastjson output, so platform objects
 * such as DynamicObject, IFormView, the plugin list and the log are never written when the context
 * is serialized. Bill counters are AtomicIntegers changed through getAndAdd, while the total bill
 * count and the finished row count are plain ints.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 上下文
 */
public class ImportContext {
    /**
     * The request context is kept out of JSON output from both libraries through the two
     * annotations, as are the other platform objects marked the same way below.
     */
    @JsonIgnore
    @JSONField(serialize=false)
    private RequestContext rc;
    /**
     * Starts false, so a context is treated as a new task until setRecoveryTask(true) is called.
     */
    private boolean isRecoveryTask = false;
    private Long tplPkid;
    @JsonIgnore
    @JSONField(serialize=false)
    private DynamicObject tpl;
    @JsonIgnore
    @JSONField(serialize=false)
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;
    /**
     * Package-private and not annotated, so it is written to JSON through its getter; the nesting
     * is table, then field, then type, then the key of the base data's main property, as the
     * getter's type arguments note.
     */
    Map<String,Map<String,Map<String,Object>>> entityBdFieldMainPropName;
    @JsonIgnore
    @JSONField(serialize=false)
    private DynamicObject sysParam;
    private Long fileSize;
    /**
     * Both paths are volatile, so a path set on one thread is seen by a later read on another
     * without extra locking.
     */
    private volatile String filePath;
    private volatile String fileLocalPath;
    private String fileType;
    private String fileName;
    @JsonIgnore
    @JSONField(serialize=false)
    private List<HRImportPlugin> userPluginInstances = new LinkedList<>();
    private boolean serialModel = false;
    private boolean sMPartInstore;
    private boolean enableSequenceInstore;
    private boolean isCusUploadTpl = false;
    @JsonIgnore
    @JSONField(serialize=false)
    private ImportLog importLog;
    private int totalRowCount;
    private int finishedRowCount;
    private int totalBillCount;
    /**
     * Each counter is volatile and has no setter, so the same AtomicInteger lasts for the life of
     * the context; it changes only through getAndAdd in the add methods or through callers using
     * the object the getter returns.
     */
    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);
    private volatile AtomicInteger successedBillCount = new AtomicInteger(0);
    
    /**
     * Validation-phase counters, kept apart from the finished and succeeded bill counts above and
     * updated the same way.
     */
    private volatile AtomicInteger finishedValidateBillCount = new AtomicInteger(0);
    private volatile AtomicInteger successedValidateBillCount = new AtomicInteger(0);
    
    private Long taskPkId;
    private Map<String, Object> extOption;
    private String appId;
    private String serviceAppId;
    private String pageId;
    private String mainFormId;
    /**
     * The sheet-keyed maps start as HashMaps with an initial capacity of 6; a setter may replace
     * any of them with another map, or with null.
     */
    private Map<String, Integer> sheetRowCountMap = new HashMap<>(6);
    private Map<String, String> sheetEntityMap = new HashMap<>(6);
    private Map<String, String> entityIdToUniqueValMap = new HashMap<>(6);
    /**
     * A ConcurrentHashMap from sheet name to an inner map of integer sizes; as with any
     * ConcurrentHashMap, a null key or value throws NullPointerException.
     */
    private ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap = new ConcurrentHashMap<>(6);

    private Map<String, String> entityRelationField =  Maps.newHashMapWithExpectedSize(6);
    private List<String> multiEntityDbTranSeq;
    private Set<String> excludeMultiEntityDbTran;
    private boolean enableBatchMultiCallOp=false;
    private boolean enableRowStatistics;

    /**
     * Form views are cached per form id and kept out of serialization.
     */
    @JsonIgnore
    @JSONField(serialize=false)
    private Map<String, IFormView> formIdEntityFormViewMap = new HashMap<>(6);
    private List<String> effectSheetNames;
    /**
     * 实体的EntityType
     */
    @JsonIgnore
    @JSONField(serialize=false)
    private MainEntityType entityType;
    /**
     * 操作参数
     */
    @JsonIgnore
    @JSONField(serialize=false)
    private OperateOption opParam;
    /**
     * Stays false until a caller marks that at least one row failed.
     */
    private boolean hasErrorRow = false;

  

	public boolean isHasErrorRow() {
		return hasErrorRow;
	}

	public void setHasErrorRow(boolean hasErrorRow) {
		this.hasErrorRow = hasErrorRow;
	}

	public Map<String, String> getEntityRelationField() {
		return entityRelationField;
	}

	public void setEntityRelationField(Map<String, String> entityRelationField) {
		this.entityRelationField = entityRelationField;
	}

    /**
     * Maps each entity number to its own map from the coded column index to a type;
     * setCellIndexOfEntities fills it one entity at a time.
     */
    private Map<String, Map<String/*列编号赋码*/, String/*type*/>> cellIndexOfEntities = new ConcurrentHashMap<>(6);
    /**
     * Same layout as the map above, but keyed by column name instead of the coded column index.
     */
    private Map<String, Map<String/*列名*/, String/*type*/>> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);
    /**
     * Sheet name to the highest row number read; it has no initial value, so it is null until
     * setReadRowOfSheetName is called.
     */
    private Map<String/*sheetName*/, Integer/*【读取】的数据最大行号*/> readRowOfSheetName;
    private Map<String, List<String>> mergeCellList = new HashMap<>();
    @JsonIgnore
    @JSONField(serialize=false)
    private BaseDataContainer baseDataContainer;

    public Map<String, Map<String, String>> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    /**
     * Despite its name this adds a single entry instead of replacing the field: a second call for
     * the same entityNum overwrites only that entity's map, and a null entityNum or null map
     * throws NullPointerException from ConcurrentHashMap.
     */
    public void setCellIndexOfEntities(String entityNum,Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities.put(entityNum,cellIndexOfEntities);
    }

    public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    /**
     * Adds or overwrites one entity's name-to-type map, with the same null rule as
     * setCellIndexOfEntities.
     */
    public void setCellNameIndexOfEntities(String entityNum,Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities.put(entityNum,cellNameIndexOfEntities);
    }

    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    public void setMergeCellList(Map<String, List<String>> mergeCellList) {
        this.mergeCellList = mergeCellList;
    }

    /**
     * The stop flags are volatile, so a stop set on one thread is seen by worker threads that
     * check these getters.
     */
    private volatile boolean userHasTerminator = false;
    private volatile boolean sysTerminator = false;
    private boolean needRelationInStoreForMEMS = false;
    /**
     * Starts true, so the user may stop the task unless a caller turns this off.
     */
    private volatile boolean canUserTerminate = true;
    /**
     * 自定义入库参数
     */
    private CustomInstoreParam customInstoreParam;
    /**
     *  需要删除的源文件
     */
    private String srcFile;
    /**
     * 全部数据填入的导入模板文件
     */
    private String errorFileForAllData;
    /**
     * 有错误数据导入的文件
     */
    private String errorFileForErrorData;

    /**
     * Free-form parameters with an initial capacity of 16, kept out of serialization; null keys
     * and null values are rejected with NullPointerException.
     */
    @JsonIgnore
    @JSONField(serialize=false)
    private ConcurrentHashMap<String,Object> customParams =  new ConcurrentHashMap<>(16);
    /**
     * @return the customParams
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }
    
    /**
     * @param customParams the customParams to set
     */
    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        // Replaces the whole map, so entries put into the old one through getCustomParams are no
        // longer seen through this context.
        this.customParams = customParams;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public boolean isRecoveryTask() {
        return isRecoveryTask;
    }

    public void setRecoveryTask(boolean recoveryTask) {
        isRecoveryTask = recoveryTask;
    }

    public Long getTplPkid() {
        return tplPkid;
    }

    public void setTplPkid(Long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public List<HRImportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HRImportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    /**
     * Returns the live counter, so incrementAndGet on the result has the same effect as
     * addFinishedBillCount.
     */
    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    public AtomicInteger getSuccessedBillCount() {
        return successedBillCount;
    }

    public AtomicInteger getFinishedValidateBillCount() {
    	return finishedValidateBillCount;
    }
    
    public AtomicInteger getSuccessedValidateBillCount(){
    	return successedValidateBillCount;
    }
    
    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public Map<String, Integer> getSheetRowCountMap() {
        return sheetRowCountMap;
    }

    public void setSheetRowCountMap(Map<String, Integer> sheetRowCountMap) {
        this.sheetRowCountMap = sheetRowCountMap;
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }

    public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
        this.sheetEntityMap = sheetEntityMap;
    }
    
    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public ConcurrentHashMap<String, Map<String, Integer>> getSheetDataSizeMap() {
        return sheetDataSizeMap;
    }

    public void setSheetDataSizeMap(ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap) {
        this.sheetDataSizeMap = sheetDataSizeMap;
    }

    public Map<String, IFormView> getFormIdEntityFormViewMap() {
        return formIdEntityFormViewMap;
    }

    public void setFormIdEntityFormViewMap(Map<String, IFormView> formIdEntityFormViewMap) {
        this.formIdEntityFormViewMap = formIdEntityFormViewMap;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public OperateOption getOpParam() {
        return opParam;
    }

    public void setOpParam(OperateOption opParam) {
        this.opParam = opParam;
    }


    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public DynamicObject getSysParam() {
        return sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }

    /**
     * The inline comments name the levels: table, field, type, and the base data's main key.
     */
    public Map<String/*表*/, Map<String/*字段*/, Map<String/*类型*/, Object/*基础资料对应的主体key*/>>> getEntityBdFieldMainPropName() {
        return entityBdFieldMainPropName;
    }

    public void setEntityBdFieldMainPropName(Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
        this.entityBdFieldMainPropName = entityBdFieldMainPropName;
    }

    /**
     * Adds atomically and allows negative counts, so a current value of 10 and a count of 3 gives
     * 13, and a count of -3 gives 7.
     */
    public void addFinishedBillCount(int count){
    	this.finishedBillCount.getAndAdd(count);
    }

    public void addSuccessedBillCount(int count){
    	this.successedBillCount.getAndAdd(count);
    }
    
    public void addFinishedValidateBillCount(int count){
    	this.finishedValidateBillCount.getAndAdd(count);
    }
    
    public void addSuccessedValidateBillCount(int count){
    	this.successedValidateBillCount.getAndAdd(count);
    }
    
    /**
     * Plain int addition on totalBillCount: a total of 5 and a count of 2 gives 7, and a sum past
     * Integer.MAX_VALUE wraps to a negative number under Java int arithmetic.
     */
    public void addTotalBillCount(int count){
    	this.totalBillCount = this.totalBillCount + count;
    }
    
    /**
     * Adds exactly one to finishedRowCount on each call, whereas setFinishedRowCount overwrites
     * the value.
     */
    public void addParserCount(){
    	this.finishedRowCount = this.finishedRowCount + 1;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    /**
     * The accessor names follow the field sMPartInstore as it stands.
     */
    public boolean issMPartInstore() {
        return sMPartInstore;
    }

    public void setsMPartInstore(boolean sMPartInstore) {
        this.sMPartInstore = sMPartInstore;
    }

    public boolean isUserHasTerminator() {
        return userHasTerminator;
    }

    public void setUserHasTerminator(boolean userHasTerminator) {
        this.userHasTerminator = userHasTerminator;
    }

    public boolean isSysTerminator() {
        return sysTerminator;
    }

    public void setSysTerminator(boolean sysTerminator) {
        this.sysTerminator = sysTerminator;
    }

    /**
     * A plain boolean with no initializer, so it is false until set.
     */
    public boolean isNeedRelationInStoreForMEMS() {
        return needRelationInStoreForMEMS;
    }

    public void setNeedRelationInStoreForMEMS(boolean needRelationInStoreForMEMS) {
        this.needRelationInStoreForMEMS = needRelationInStoreForMEMS;
    }

    public boolean isCanUserTerminate() {
        return canUserTerminate;
    }

    public void setCanUserTerminate(boolean canUserTerminate) {
        this.canUserTerminate = canUserTerminate;
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    public String getErrorFileForAllData() {
        return errorFileForAllData;
    }

    public void setErrorFileForAllData(String errorFileForAllData) {
        this.errorFileForAllData = errorFileForAllData;
    }

    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    /**
     * Starts false and becomes true only through setCusUploadTpl.
     */
    public boolean isCusUploadTpl() {
        return isCusUploadTpl;
    }

    public void setCusUploadTpl(boolean cusUploadTpl) {
        isCusUploadTpl = cusUploadTpl;
    }

    public Map<String, Integer> getReadRowOfSheetName() {
        return readRowOfSheetName;
    }

    public void setReadRowOfSheetName(Map<String, Integer> readRowOfSheetName) {
        this.readRowOfSheetName = readRowOfSheetName;
    }

    /**
     * Starts false, so batch multi-call stays off until a caller enables it.
     */
    public boolean isEnableBatchMultiCallOp() {
        return enableBatchMultiCallOp;
    }

    public void setEnableBatchMultiCallOp(boolean enableBatchMultiCallOp) {
        this.enableBatchMultiCallOp = enableBatchMultiCallOp;
    }

    public CustomInstoreParam getCustomInstoreParam() {
        return customInstoreParam;
    }

    public void setCustomInstoreParam(CustomInstoreParam customInstoreParam) {
        this.customInstoreParam = customInstoreParam;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }

    /**
     * No initializer, so row statistics are off by default.
     */
    public boolean isEnableRowStatistics() {
        return enableRowStatistics;
    }

    public void setEnableRowStatistics(boolean enableRowStatistics) {
        this.enableRowStatistics = enableRowStatistics;
    }

    }
