/*
 * Builds, for the import template's main entity and each related entity, a comma-separated list of
 * entry property names, then waits on a one-permit semaphore and streams the locally stored .xlsx
 * upload through EasyExcelReader, handing it this instance. call fills the field map before
 * reading starts, so anything the reader gets from getEntityEntryFields is already complete.
 * Holders of this Parser share the semaphore, the field map and the sampling map through the
 * getters. On success the worker ends normally; any Throwable is logged, written to the import
 * error log and interrupts the main thread.
 */
package kd.hr.impt.core.parse;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

/**
 * 解析excel.<br>
 */
public class Parser extends ImportWorker {
    private final static Log LOGGER = LogFactory.getLog(Parser.class);
    /**
     * Starts with a single permit, so resolveExcel blocks while someone else holds it through
     * getFileDownloadSemaphore, and resumes once that permit is released.
     */
    private Semaphore fileDownloadSemaphore = new Semaphore(1);
    /**
     * Entity id to entry property names, each followed by a comma; stays null until call runs
     * initEntityEntryFields.
     */
    private Map<String, String> entityEntryFields;
    /**
     * The setter replaces the whole map, so callers should read it through the getter rather than
     * keep an older reference.
     */
    private Map<String, List<ImportBillData>> sheetDataSamplingMap = new HashMap<>(6);


    public Parser(ImportStart importStart) {
        super(Parser.class.getSimpleName(), importStart, null, importStart.getPaserQueue(), 0);
    }

    public Semaphore getFileDownloadSemaphore() {
        return fileDownloadSemaphore;
    }

    public Map<String, String> getEntityEntryFields() {
        return entityEntryFields;
    }

    public Map<String, List<ImportBillData>> getSheetDataSamplingMap() {
        return sheetDataSamplingMap;
    }

    public void setSheetDataSamplingMap(Map<String, List<ImportBillData>> sheetDataSamplingMap) {
        this.sheetDataSamplingMap = sheetDataSamplingMap;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        importStart.getImportContext();
        LOGGER.info("Parser_started.");
        // The field map is built first because the reader is given this Parser and may consult it
        // while parsing.
        try {
            // 加载模板定义的字段关系
            initEntityEntryFields();
            // 获取缓存中的excel文件
            resolveExcel();
            // Reached only when both steps complete; a failure skips end() and interrupts the main
            // thread instead.
            super.end();
        } catch (Throwable exception) {
            LOGGER.error("Parser-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }
        // Elapsed time is recorded on success and failure alike, since the catch above takes every
        // Throwable.
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);

        return null;
    }


    /**
     * Maps the main entity id and each related entity id to a newly created form view; a repeated
     * id replaces the earlier entry, and the time taken goes to the monitor.
     */
    private Map<String, IFormView> initEntityAllFormView(DynamicObject tpl) {
        long start = System.currentTimeMillis();
        String mainEntityId = tpl.getString("entity.id");
        IFormView mainEntityFormView = HIESUtil.createEntityFormView(mainEntityId);
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");

        Map<String, IFormView> formIdEntityFormViewMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        formIdEntityFormViewMap.put(mainEntityId, mainEntityFormView);
        for (DynamicObject child : entityrelation) {
            String formid = child.getString("rentity.id");
            IFormView entityFormView = HIESUtil.createEntityFormView(formid);
            formIdEntityFormViewMap.put(formid, entityFormView);
        }
        importStart.getMonitor().addExpenseStatistics("initEntityAllFormView", System.currentTimeMillis() - start, true);
        return formIdEntityFormViewMap;
    }

    /**
     * 解析excel.
     */
    @SuppressWarnings("deprecation")
    protected void resolveExcel() throws Exception {
        // Acquiring and at once releasing the single permit acts as a gate: the method waits until
        // no one else holds it and then leaves it free for later callers.
        ImportContext importContext = importStart.getImportContext();
        // 等待文件下载至本地
        fileDownloadSemaphore.acquire();
        // 释放下载文件的许可证
        fileDownloadSemaphore.release();
        // 获取文件路径
        final File file = new File(importContext.getFileLocalPath());
        // Only the file type ".xlsx", in any letter case, is read; for any other type the method
        // returns without parsing.
        if (importContext.getFileType().equalsIgnoreCase(".xlsx")) {
            new EasyExcelReader(this).read(file);
        }
    }


    /**
     * 从模板中获取实体集合的所有字段.
     *
     */
    private void initEntityEntryFields() {
        // 获取模板头数据
        DynamicObject tpl = importStart.getImportContext().getTpl();
        // The map is rebuilt on every call, and an empty entityrelation leaves only the main
        // entity's entry.
        String mainid = tpl.getString("entity.id");
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");

        // 字段集合 key:entityname, value:fields
        this.entityEntryFields = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        // 处理主实体字段集合
        addEntityEntryFields(mainid);
        // 处理子实体字段集合
        for (DynamicObject child : entityrelation) {
            String childId = child.getString("rentity.id");
            addEntityEntryFields(childId);
        }
    }

    /**
     * put key-实体id, value-分录字段名,分隔字符串 <br>
     * for only entry.
     *
     * @param entityId
     */
    private void addEntityEntryFields(String entityId) {
        // Example: an entity whose entry properties are named entryentity and detail yields
        // "entryentity,detail,"; an entity with none yields an empty string, and a repeated entity
        // id overwrites its earlier value.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder builder = new StringBuilder();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        properties.forEach(pro -> {
            if (pro instanceof EntryProp) {
                builder.append(pro.getName()).append(",");
            }
        });
        this.entityEntryFields.put(entityId, builder.toString());
    }
}
