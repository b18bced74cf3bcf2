/*
 * Drives whole imports through the import start page with one template per import type and checks
 * what the in-memory store holds afterwards, which rows the error report lists, and which save
 * calls a recording plug-in saw. Each test registers the Recorder plug-in on its template, writes
 * a workbook and imports it. It then reads the store through stored and the report through
 * errorRows. CALLS and StopAfterFirstSave's fields are static because the import builds its
 * plug-ins from the class name written into the template. Because of that, the @Before method must
 * reset them before every test.
 */
package kd.hr.impt.core.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.ExampleStore;
import example.ImportJob;
import example.ImportTypesJob;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Label;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/** Import types (update, update and new, delete, MESS, MEMS) through the import start page, and the test operation plug-ins. */
public class ImportTypesTest {

    /**
     * Static because Recorder is built by the import from its class name and has no link to the
     * test instance. Wrapped in a synchronized list so that adds made from outside the test thread
     * do not interleave.
     */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadInput() throws Exception {
        // The store is cleared first so that records saved by an earlier test do not change the
        // counts and key lists asserted here.
        MemoryStore.clear();
        ExampleStore.load("example/input/import.json");
        ExampleStore.load("example/input/types.json");
        CALLS.clear();
        // A fresh flag is needed because a flag left true by an earlier test would make
        // StopAfterFirstSave skip its stop.
        StopAfterFirstSave.stopped = new AtomicBoolean();
    }

    @Test
    public void updateChangesMatchedRecordsAndTheirEntryRowsById() throws Exception {
        // Entry id 9000005101 belongs to LC001, so LC002's row names an entry of another bill and
        // fails. LC009 matches no record at all.
        FormView page = run(2101L, new String[][] {
            {"number=LC001", "name.zh_CN=First updated", "entryentity_id=9000005101", "entrytext=line 1 updated"},
            {"number=LC002", "name.zh_CN=Second updated", "entryentity_id=9000005101", "entrytext=not its entry"},
            {"number=LC009", "name.zh_CN=Not there"}});

        DynamicObject lc001 = stored("lc_importtest1").get("LC001");
        assertEquals("First updated", lc001.getString("name"));
        // Only the entry row whose id was given changes. The second entry keeps its stored text.
        assertEquals("line 1 updated", lc001.getDynamicObjectCollection("entryentity").get(0).getString("entrytext"));
        assertEquals("line 2", lc001.getDynamicObjectCollection("entryentity").get(1).getString("entrytext"));
        // LC002 keeps its old name because its bad entry row rejects the whole bill, not just that
        // row.
        assertEquals("Second", stored("lc_importtest1").get("LC002").getString("name"));
        assertEquals(3, stored("lc_importtest1").size());
        Map<String, String> errors = errorRows(page);
        assertTrue(errors.get("LC002"), errors.get("LC002").contains("分录在系统中未匹配到数据"));
        assertTrue(errors.get("LC009"), errors.get("LC009").contains("未匹配到数据，无法更新"));
        // One save call with one bill, because LC001 is the only bill that passed. The operation
        // is save and the importtype option is override.
        assertEquals("[single 1 save override]", CALLS.toString());
    }

    @Test
    public void updateAndNewUpdatesMatchedRecordsAndAddsTheOthers() throws Exception {
        // The entry-only second row continues the LC001 bill and, having no entry id, adds a new
        // entry. LC010 matches nothing and so is added.
        run(2102L, new String[][] {
            {"number=LC001", "entryentity_id=9000005102", "entrytext=line 2 updated"},
            {"entrytext=line 3 new"},
            {"number=LC002", "name.zh_CN=Second updated"},
            {"number=LC010", "name.zh_CN=Tenth", "entrytext=line 1"}});

        Map<String, DynamicObject> stored = stored("lc_importtest1");
        assertEquals(4, stored.size());
        assertEquals("[line 1, line 2 updated, line 3 new]", entryTexts(stored.get("LC001")));
        assertEquals("Second updated", stored.get("LC002").getString("name"));
        assertEquals("[line 1]", entryTexts(stored.get("LC010")));
        // All three bills go in a single save call, and the option becomes overridenew.
        assertEquals("[single 3 save overridenew]", CALLS.toString());
    }

    @Test
    public void deleteRemovesMatchedRecordsAndReportsAMissingOne() throws Exception {
        // LC003 is deleted. LC099 matches nothing, so it fails with a no-match message instead of
        // being ignored.
        FormView page = run(2103L, new String[][] {{"number=LC003"}, {"number=LC099"}});

        assertEquals("[LC001, LC002]", stored("lc_importtest1").keySet().toString());
        assertTrue(errorRows(page).get("LC099").contains("未匹配到数据，无法删除"));
        assertEquals("[single 1 delete delete]", CALLS.toString());
    }

    @Test
    public void messSavesEachBillWithItsRelatedRecordsOrRollsItBack() throws Exception {
        // Template 2104 saves bill by bill. LC021's related row T2-13 lacks a remark, so LC021 and
        // its other related row T2-12 are both rolled back. LC020 and LC022 are kept.
        FormView page = run(2104L, messRows());

        assertEquals("[LC001, LC002, LC003, LC020, LC022]", stored("lc_importtest1").keySet().toString());
        assertEquals("[T2-01, T2-10, T2-11]", stored("lc_importtest2").keySet().toString());
        Map<String, String> errors = errorRows(page);
        // The bill row reports that its related entity failed to save, and the related row reports
        // its missing required field.
        assertTrue(errors.get("LC021"), errors.get("LC021").contains("关联实体入库失败"));
        assertTrue(errors.get("T2-13"), errors.get("T2-13").contains("“Remark”是必录项"));
        assertEquals(2, errors.size());
        // bills with related rows go to the multi-entity task (one transaction per bill), a bill without to the single
        assertTrue(CALLS.toString(), CALLS.contains("multi 2 save new") && CALLS.contains("single 1 save new"));
    }

    @Test
    public void messInBatchesRollsTheWholeBatchBack() throws Exception {
        // Template 2106 saves in batches. LC020 shares a batch with the failing LC021, so it is
        // rolled back with its related rows and reported too. LC022 is still saved.
        FormView page = run(2106L, messRows());

        assertEquals("[LC001, LC002, LC003, LC022]", stored("lc_importtest1").keySet().toString());
        assertEquals("[T2-01]", stored("lc_importtest2").keySet().toString());
        Map<String, String> errors = errorRows(page);
        assertEquals(4, errors.size());
        assertTrue(errors.get("LC020"), errors.get("LC020").startsWith("同一批次实体存在入库失败"));
        assertTrue(errors.get("T2-13"), errors.get("T2-13").contains("“Remark”是必录项"));
    }

    @Test
    public void messUpdateAndNewMatchesEveryRelatedRow() throws Exception {
        // T2-01 exists and is updated. T2-20 does not exist and is added, and both rows belong to
        // the LC001 bill.
        run(2107L, new String[][] {
            {"number=LC001", "lc_importtest2:number=T2-01", "lc_importtest2:name.zh_CN=Updated", "lc_importtest2:remark=r"},
            {"lc_importtest2:number=T2-20", "lc_importtest2:name.zh_CN=New", "lc_importtest2:remark=r"}});

        Map<String, DynamicObject> stored = stored("lc_importtest2");
        assertEquals("[T2-01, T2-20]", stored.keySet().toString());
        assertEquals("Updated", stored.get("T2-01").getString("name"));
    }

    @Test
    public void memsRelatesTheSheetsAndRollsABillBackWithItsRelatedRows() throws Exception {
        // Two sheets are used. The second sheet's rows name their first-sheet bill in test1number.
        // T3-11 lacks a remark, so LC031 fails with it, while LC030 keeps both of its related
        // rows.
        FormView page = run(2105L, new String[][] {{"number=LC030"}, {"number=LC031"}}, new String[][] {
            {"number=T3-10", "test1number=LC030", "remark=ok"},
            {"number=T3-11", "test1number=LC031"},
            {"number=T3-12", "test1number=LC030", "remark=ok"}});

        assertEquals("[LC001, LC002, LC003, LC030]", stored("lc_importtest1").keySet().toString());
        assertEquals("[T3-01, T3-10, T3-12]", stored("lc_importtest3").keySet().toString());
        Map<String, String> errors = errorRows(page);
        assertEquals("[LC031, T3-11]", errors.keySet().toString());
        assertTrue(errors.get("T3-11"), errors.get("T3-11").contains("“Remark”是必录项"));
    }

    @Test
    public void testOperationAndListPluginsRunWithTheHostsSaveAndExport() throws Exception {
        // A diae_bdtest save that sets only a number fails and stores nothing. The other two
        // entities accept the same bare save.
        assertFalse(save("diae_bdtest", "BD-1").isSuccess());
        assertTrue(save("lc_composeinstore", "CI-1").isSuccess());
        assertTrue(save("lc_importtest1", "LC050").isSuccess());
        assertNull(stored("diae_bdtest").get("BD-1"));
        // This record is saved with a name so that the list being exported has a row.
        DynamicObject bd = BusinessDataServiceHelper.newDynamicObject("diae_bdtest");
        bd.set("number", "BD-2");
        bd.set("name", new LocaleString("named"));
        new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {bd}, OperateOption.create());

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("diae_bdtest");
        FormView list = SessionManager.getCurrent().open(parameter);
        long start = System.currentTimeMillis();
        list.invokeOperation("export");

        // The export is expected to take at least ten seconds and to offer an .xlsx download.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertTrue(ImportJob.lastDownload(list).endsWith(".xlsx"));
    }

    @Test
    public void messStoppedWhileSavingABillKeepsNoneOfIt() throws Exception {
        // The first save belongs to LC020. Stopping during it must drop LC020 and its related
        // rows, and LC021 must never be saved.
        importStoppedAfterFirstSave(2104L);

        assertFalse(stored("lc_importtest1").containsKey("LC020"));
        assertFalse(stored("lc_importtest1").containsKey("LC021"));
        assertEquals("[T2-01]", stored("lc_importtest2").keySet().toString());
    }

    @Test
    public void messBatchStoppedWhileSavingKeepsNoneOfTheBatchAndFailsNoRow() throws Exception {
        FormView page = importStoppedAfterFirstSave(2106L);

        assertFalse(stored("lc_importtest1").containsKey("LC020"));
        assertFalse(stored("lc_importtest1").containsKey("LC021"));
        assertEquals("[T2-01]", stored("lc_importtest2").keySet().toString());
        // Rows dropped by the stop are not counted as failed.
        assertEquals("0", ((Label) page.getControl("lblfailcount1")).getText());
    }

    /**
     * Imports two MESS bills with the template's plug-ins and StopAfterFirstSave. The second bill
     * keeps the import stoppable while the first is saved: the last bill of a batch is not.
     */
    private FormView importStoppedAfterFirstSave(long templateId) throws Exception {
        // The stop plug-in is added alone, so no Recorder entry is made for this import.
        addPlugin(templateId, StopAfterFirstSave.class);
        File file = folder.newFile("types.xlsx");
        ImportTypesJob.workbook(templateId, new String[][][] {{
            {"number=LC020", "lc_importtest2:number=T2-10", "lc_importtest2:remark=ok"},
            {"lc_importtest2:number=T2-11", "lc_importtest2:remark=ok"},
            {"number=LC021", "lc_importtest2:number=T2-12", "lc_importtest2:remark=ok"}}}, file);
        // The page is stored before the start click so that the plug-in, running inside the
        // import, can read the task id from it.
        StopAfterFirstSave.page = ImportJob.openStartPage("lc_importtest1");
        ImportJob.upload(StopAfterFirstSave.page, file);
        StopAfterFirstSave.page.click("btnstart");
        ImportJob.awaitEnd(StopAfterFirstSave.page);
        // Fails the test if no save call ever reached the plug-in, since then nothing was stopped.
        assertTrue(StopAfterFirstSave.stopped.get());
        return StopAfterFirstSave.page;
    }

    /** Stops the import as the page's stop button does, after the first save, and waits until the stop is seen. */
    public static class StopAfterFirstSave implements HRImportPlugin {
        /**
         * Volatile because the test thread writes it and the plug-in reads it while the import
         * runs.
         */
        static volatile FormView page;
        static AtomicBoolean stopped = new AtomicBoolean();

        @Override
        public void afterCallOperation(AfterCallOperationEventArgs args) {
            // compareAndSet lets only the first save call stop the import. Every later call
            // returns at once.
            if (stopped.compareAndSet(false, true)) {
                try {
                    // The page keeps the task id once the start returns, which can be after this save.
                    String taskId;
                    // Polls every 100 ms until the page cache holds the task id. There is no time
                    // limit.
                    while ((taskId = page.getPageCache().get("import_taskPKid")) == null) {
                        Thread.sleep(100);
                    }
                    TaskService.terminatorTask(taskId, ImportCacheKeyType.IMPORT);
                    // Holds the save call for four seconds so that the import sees the termination
                    // before it goes on.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the sleep cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Runs the host's local save operation on one new object that has only its number set, and
     * returns the result unchanged.
     */
    private static OperationResult save(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        return new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {obj}, OperateOption.create());
    }

    /**
     * Five rows make three bills. LC020 owns T2-10 and the continuation row T2-11. LC021 owns
     * T2-12 and T2-13, which has no remark. LC022 has no related rows.
     */
    private static String[][] messRows() {
        return new String[][] {
            {"number=LC020", "lc_importtest2:number=T2-10", "lc_importtest2:remark=ok"},
            {"lc_importtest2:number=T2-11", "lc_importtest2:remark=ok"},
            {"number=LC021", "lc_importtest2:number=T2-12", "lc_importtest2:remark=ok"},
            {"lc_importtest2:number=T2-13"},
            {"number=LC022"}};
    }

    /** Adds an import plug-in to the template's list. */
    private static void addPlugin(long tplId, Class<?> pluginClass) {
        // The template's plugin field is a JSON array held as text.
        DynamicObject tpl = MemoryStore.load("hies_diaetplconf", tplId);
        String plugin = "{\"ClassName\":\"" + pluginClass.getName() + "\",\"Enabled\":true}";
        String plugins = tpl.getString("plugin");
        // Empty text starts a new array. Otherwise the entry is spliced in before the closing
        // bracket, so "[A]" becomes "[A,{...}]".
        tpl.set("plugin", plugins.isEmpty() ? "[" + plugin + "]" : plugins.replace("]", "," + plugin + "]"));
        MemoryStore.save(tpl);
    }

    /** Registers the recorder on the template, fills it and imports it from the start page. */
    private FormView run(long tplId, String[][]... sheets) throws Exception {
        // Recorder is added on each call.
        addPlugin(tplId, Recorder.class);
        File file = folder.newFile("types.xlsx");
        ImportTypesJob.workbook(tplId, sheets, file);
        // The second argument is passed as null.
        FormView page = ImportTypesJob.importFile(file, null);
        // Fails at once unless the import ended in the finished state.
        assertEquals("finished", page.getPageCache().get("currentStatus"));
        return page;
    }

    private static Map<String, DynamicObject> stored(String entity) {
        // A TreeMap sorts by number, which the asserted key lists such as "[LC001, LC002]" depend
        // on.
        Map<String, DynamicObject> byNumber = new TreeMap<>();
        for (DynamicObject obj : MemoryStore.rows(entity)) {
            byNumber.put(obj.getString("number"), obj);
        }
        return byNumber;
    }

    private static String entryTexts(DynamicObject bill) {
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            texts.add(row.getString("entrytext"));
        }
        // Sorting makes the comparison independent of the order in which entries are stored.
        Collections.sort(texts);
        return texts.toString();
    }

    /** The failed rows of the error report (every sheet): first value of the row -> its message. */
    private static Map<String, String> errorRows(FormView page) throws Exception {
        Map<String, String> rows = new LinkedHashMap<>();
        // With no download button shown there is no report to read, so the map stays empty.
        if (!Boolean.TRUE.equals(page.getVisibility().get("btndownerror"))) {
            return rows;
        }
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService()
                .getInputStream(ImportJob.download(page, "btndownerror"));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                // Hidden sheets are skipped.
                if (wb.isSheetHidden(wb.getSheetIndex(sheet))) {
                    continue;
                }
                // Counting from zero, data rows start at row 6 on the first sheet and at row 5 on
                // the others.
                int first = wb.getSheetIndex(sheet) == 0 ? 6 : 5;
                for (int r = first; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    // Key is the first non-empty cell from column 1 on, so a related-only row such
                    // as {"lc_importtest2:number=T2-13"} is keyed T2-13. Column 0 holds the
                    // message.
                    for (int c = 1; row != null && c < row.getLastCellNum(); c++) {
                        String value = formatter.formatCellValue(row.getCell(c));
                        if (!value.isEmpty()) {
                            rows.put(value, formatter.formatCellValue(row.getCell(0)));
                            break;
                        }
                    }
                }
            }
        }
        return rows;
    }

    /** An import plug-in noting each save call: task kind, its bills, the operation and the importtype option. */
    public static class Recorder implements HRImportPlugin {
        @Override
        public void beforeCallOperation(BeforeCallOperationEventArgs args) {
            // Reads the option and submit operation of lc_importtest1 whatever the imported
            // entity.
            OperateOption option = args.getOperateOptions().get("lc_importtest1");
            // A Map in the bill array marks the multi-entity task, and anything else is recorded
            // as single. The count is the number of bills in the call.
            CALLS.add((args.getDynamicObjects()[0] instanceof Map ? "multi " : "single ")
                + args.getDynamicObjects().length + " " + args.getSubmitOPs().get("lc_importtest1") + " "
                + option.getVariableValue("importtype"));
        }
    }
}
