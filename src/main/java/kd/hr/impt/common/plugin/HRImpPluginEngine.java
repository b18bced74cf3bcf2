/*
 * Dispatches a named import event to every loaded HRImportPlugin. A static map ties each event
 * name to a handler that walks the plugin list in order and calls that event's method, with the
 * arguments cast to the event's own type. Most handlers pass one shared arguments object to every
 * plugin. The after-init-context and after-import-complete handlers instead build fresh arguments
 * per plugin from the ImportContext, and the first of these also copies each plugin's changes back
 * into the context. The two fire methods skip empty plugin lists and time the dispatch, one
 * reporting to the import monitor and one to the log.
 */
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

@ExcludeFromJacocoGeneratedReport
public class HRImpPluginEngine {

    private static Log log = LogFactory.getLog(HRImpPluginEngine.class);

    /**
     * Keyed by case-sensitive event name: every ImportEventConstant value, plus two literal keys
     * for the reference-data query events. It is filled once, in the instance initializer of an
     * anonymous HashMap subclass, when the class loads.
     */
    private static final Map<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>>() {
        private static final long serialVersionUID = -2968592180970395648L;
        {
            // Each handler casts params to its event's arguments type, so firing an event with the
            // wrong arguments class throws ClassCastException at the first plugin; an exception
            // from any plugin ends forEach, and later plugins are not called.
            put(ImportEventConstant.AFTER_LOAD_USER_PLUGIN, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));
            put(ImportEventConstant.AFTER_LOAD_START_PAGE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterLoadStartPage((AfterLoadStartPageEventArgs)params)));
            put(ImportEventConstant.AFTER_UPLOAD_FILE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterUploadFile((AfterUploadFileEventArgs)params)));

            put(ImportEventConstant.BEFORE_SHOW_TEMPLATE_SELECT_LIST, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs)params)));
            put(ImportEventConstant.BEFORE_WRITE_DATA, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeWriteData((BeforeWriteDataEventArgs)params)));
            put(ImportEventConstant.BEFORE_TEMPLATE_VALIDATE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs)params)));
            put(ImportEventConstant.AFTER_TEMPLATE_VALIDATE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs)params)));
            put(ImportEventConstant.BEFORE_CREATE_HEADER_COLUMN, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs)params)));
            // Builds a new AfterInitContextArgs for each plugin from the context's current values,
            // so each plugin sees the changes made by the plugins before it.
            put(ImportEventConstant.AFTER_INIT_CONTEXT, (plugins, params) -> {
                for (HRImportPlugin userImportPlugin : plugins) {
                    // params must be an ImportContextArgsDto whose import context has been set
                    // with setImportContext.
                    ImportContextArgsDto dto = (ImportContextArgsDto) params;
                    ImportContext importContext = dto.getImportContext();

                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());
                    args.setEntityIdToUniqueValMap(importContext.getEntityIdToUniqueValMap());
                    args.setMultiEntityDbTranSeq(importContext.getMultiEntityDbTranSeq());
                    args.setExcludeMultiEntityDbTran(importContext.getExcludeMultiEntityDbTran());
                    // These three options live in the context's extOption map under string keys; a
                    // missing key casts to null, and the plugin's values are put back under the
                    // same keys.
                    args.setSubmitOP((String) importContext.getExtOption().get("submitOP"));
                    args.setCallopStandExpense((Integer) importContext.getExtOption().get("callopStandExpense"));
                    args.setDisableRepeatDataValidator((Boolean) importContext.getExtOption().get("disableRepeatDataValidator"));
                    args.setEnableBatchMultiCallOp(importContext.isEnableBatchMultiCallOp());
                    args.setCustomInstoreParam(importContext.getCustomInstoreParam());
                    args.setEnableSequenceInstore(importContext.isEnableSequenceInstore());
                    args.setEnableRowStatistics(importContext.isEnableRowStatistics());
                    // The plugin edits args in place, and the lines after this call write its
                    // values back into the shared context.
                    userImportPlugin.afterInitContext(args);
                    importContext.setEntityIdToUniqueValMap(args.getEntityIdToUniqueValMap());
                    importContext.setMultiEntityDbTranSeq(args.getMultiEntityDbTranSeq());
                    importContext.setExcludeMultiEntityDbTran(args.getExcludeMultiEntityDbTran());
                    importContext.getExtOption().put("submitOP", args.getSubmitOP());
                    importContext.getExtOption().put("callopStandExpense", args.getCallopStandExpense());
                    importContext.getExtOption().put("disableRepeatDataValidator", args.getDisableRepeatDataValidator());
                    importContext.setEnableBatchMultiCallOp(args.getEnableBatchMultiCallOp());
                    importContext.setEnableSequenceInstore(args.isEnableSequenceInstore());
                    importContext.setEnableRowStatistics(args.isEnableRowStatistics());
                    // The custom instore parameter is written back only when the context runs in
                    // serial model; otherwise a plugin's change to it is dropped.
                    if (importContext.isSerialModel()) {
                        importContext.setCustomInstoreParam(args.getCustomInstoreParam());
                    }
                }
            });

            put(ImportEventConstant.AFTER_PARSE_BILL_DATA, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs)params)));
            put(ImportEventConstant.BEFORE_VALIDATE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeValidate((BeforeValidateEventArgs)params)));
            put(ImportEventConstant.BEFORE_INIT_VALIDATOR, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs)params)));
            put(ImportEventConstant.BEFORE_LOAD_ENTITY, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeLoadEntity((BeforeLoadEntityEventArgs)params)));
            put(ImportEventConstant.AFTER_LOAD_ENTITY, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterLoadEntity((AfterLoadEntityEventArgs)params)));
            // Registered under literal names rather than constants, so callers must pass exactly
            // beforeQueryRefBd and AfterQueryRefBd, with this casing.
            put("beforeQueryRefBd", (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs)params)));
            put("AfterQueryRefBd", (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs)params)));
            put(ImportEventConstant.AFTER_VALIDATE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterValidate((AfterValidateEventArgs)params)));
            put(ImportEventConstant.AFTER_CONVERT_DYNAMICOBJECTS, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterConvertDynamicObjects((AfterConvertDynamicObjectsEventArgs)params)));
            put(ImportEventConstant.BEFORE_CALL_OPERATION, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeCallOperation((BeforeCallOperationEventArgs)params)));
            put(ImportEventConstant.AFTER_CALL_OPERATION, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterCallOperation((AfterCallOperationEventArgs)params)));
            put(ImportEventConstant.AFTER_DATA_TEMP_STORE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterDataTempStore((AfterDataTempStoreArgs)params)));
            put(ImportEventConstant.BEFORE_TEMP_STORE_INSTORE, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeTempStoreInstore((BeforeTempStoreInstoreArgs)params)));
            put(ImportEventConstant.AFTER_DBTAN_ROLLBACK, (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.afterDbTanRollback((AfterDbTanRollbackEventArgs)params)));
            // Hands each plugin a fresh arguments object holding the counts and task id as they
            // are at that moment; nothing is copied back, so a plugin's changes to it affect
            // neither the context nor the next plugin.
            put(ImportEventConstant.AFTER_IMPORT_COMPLETE, (plugins, params) -> {
                for (HRImportPlugin userImportPlugin : plugins) {
                    ImportContextArgsDto dto = (ImportContextArgsDto) params;
                    ImportContext importContext = dto.getImportContext();

                    AfterImportCompleteArgs args = new AfterImportCompleteArgs(dto.getImportContext());
                    args.setFinishedBillCount(importContext.getFinishedBillCount().get());
                    args.setFinishedRowCount(importContext.getFinishedRowCount());
                    args.setFinishedValidateBillCount(importContext.getFinishedValidateBillCount().get());
                    args.setSuccessedBillCount(importContext.getSuccessedBillCount().get());
                    args.setSuccessedValidateBillCount(importContext.getSuccessedValidateBillCount().get());
                    args.setTaskPkId(importContext.getTaskPkId());
                    args.setTotalBillCount(importContext.getTotalBillCount());
                    args.setTotalRowCount(importContext.getTotalRowCount());
                    userImportPlugin.afterImportComplete(args);
                }
            });
        }
    };

    /**
     * Fires an event for the plugins held by the import context of importStart and feeds the
     * import monitor. Any exception or error adds one to pluginExceptionCount before it is
     * rethrown unchanged. A dispatch taking over 100 ms is recorded under the event name, even
     * when it failed.
     */
    public static void fireImptPluginEvent(ImportStart importStart, String eventMethod, AbstractEventArgs params) {
        List<HRImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        // With no plugins, returns at once, leaving no timing or monitor record.
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }

        long start = System.currentTimeMillis();
        try {
            // An event name missing from the map makes get return null, so this call throws
            // NullPointerException, which is then counted like a plugin failure.
            imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        } catch (Throwable e) {
            importStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);
            throw e;
        } finally {
            long spense= System.currentTimeMillis() - start;
            // The check is strictly greater than: a 101 ms dispatch is recorded, a 100 ms one is
            // not.
            if(spense > 100){
                importStart.getMonitor().addExpenseStatistics(eventMethod, spense, false);
            }
        }
    }

    /**
     * Variant for callers holding only a plugin list: the same dispatch, with no monitor and no
     * exception count. The timing is logged only when the dispatch returns normally, since there
     * is no finally block.
     */
    public static void fireImptPluginEvent(List<HRImportPlugin> userPluginInstances, String eventMethod, AbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense= System.currentTimeMillis() - start;
        // Only the elapsed milliseconds are logged, not the event name; for example, a 250 ms
        // dispatch logs fireUserPluginEvent_expense:250.
        if(spense > 100){
            log.info("fireUserPluginEvent_expense:" + spense);
        }
    }
}
