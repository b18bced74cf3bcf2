/*
 * Runs imports of several kinds against records already in the store and prints the store before
 * and after. KINDS pairs each kind with a template pk and the sheet rows to write. run builds a
 * workbook from that template's preview with workbook, then hands it to importFile, which takes
 * the same page steps as ImportJob.run. printRecords shows the three test entities with each entry
 * row on a line of its own. testOps saves records through the operation service and exports a
 * list; BatchMultiCallOpPlugin is a plug-in class a template can name.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.mservice.TemplateService;

/**
 * Imports of each type (update, update and new, delete) and multi-entity imports (MESS: entities on one
 * sheet, MEMS: a sheet per entity) from the start page, on records already in the store. The test operation
 * and list plug-ins.
 */
public class ImportTypesJob {

    static final String INPUT = "example/input/types.json";

    /** kind -> template pk (example/input/types.json) and the rows a user fills in, per sheet. */
    static final Map<String, Object[]> KINDS = new LinkedHashMap<>();

    static {
        // Each value is {template pk as a Long, rows per sheet}, and run casts the two in that
        // order.
        KINDS.put("update", new Object[] {2101L, new String[][][] {{
            {"number=LC001", "name.zh_CN=First updated", "decimalfield=11.00", "entryentity_id=9000005101",
                "entrytext=line 1 updated", "entrydecimal=1.50"},
            {"number=LC002", "combofield=Active"},
            {"number=LC009", "name.zh_CN=Not there"}}}});
        KINDS.put("updateandnew", new Object[] {2102L, new String[][][] {{
            {"number=LC001", "entryentity_id=9000005102", "entrytext=line 2 updated", "entrydecimal=2.75"},
            {"entrytext=line 3 new", "entrydecimal=3.00"},
            {"number=LC002", "name.zh_CN=Second updated", "combofield=Active"},
            {"number=LC010", "name.zh_CN=Tenth", "combofield=Closed", "entrytext=line 1", "entrydecimal=1.00"}}}});
        KINDS.put("delete", new Object[] {2103L, new String[][][] {{
            {"number=LC003"},
            {"number=LC099"}}}});
        // Cells prefixed lc_importtest2: go to that entity's block columns; workbook keys its
        // column map the same way. These rows serve both templates 2104 and 2106.
        String[][][] mess = {{
            {"number=LC020", "name.zh_CN=Mess one", "lc_importtest2:number=T2-10", "lc_importtest2:name.zh_CN=Child 10",
                "lc_importtest2:remark=ok"},
            {"lc_importtest2:number=T2-11", "lc_importtest2:name.zh_CN=Child 11", "lc_importtest2:remark=ok"},
            {"number=LC021", "name.zh_CN=Mess two", "lc_importtest2:number=T2-12", "lc_importtest2:name.zh_CN=Child 12",
                "lc_importtest2:remark=ok"},
            {"lc_importtest2:number=T2-13", "lc_importtest2:name.zh_CN=Child 13"},
            {"number=LC022", "name.zh_CN=Mess three"}}};
        KINDS.put("mess", new Object[] {2104L, mess});
        KINDS.put("messbatch", new Object[] {2106L, mess});
        KINDS.put("messupdate", new Object[] {2107L, new String[][][] {{
            {"number=LC001", "name.zh_CN=First again", "lc_importtest2:number=T2-01", "lc_importtest2:name.zh_CN=Updated 01",
                "lc_importtest2:remark=changed"},
            {"lc_importtest2:number=T2-20", "lc_importtest2:name.zh_CN=Child 20", "lc_importtest2:remark=new"},
            {"number=LC023", "name.zh_CN=Mess four", "lc_importtest2:number=T2-21", "lc_importtest2:name.zh_CN=Child 21",
                "lc_importtest2:remark=new"}}}});
        // Two sheets: the first holds bills, the second holds child rows that name a parent bill
        // through test1number.
        KINDS.put("mems", new Object[] {2105L, new String[][][] {{
            {"number=LC030", "name.zh_CN=Mems one"},
            {"number=LC031", "name.zh_CN=Mems two"},
            {"number=LC032", "name.zh_CN=Mems three"}}, {
            {"number=T3-10", "name.zh_CN=Child 10", "test1number=LC030", "remark=ok"},
            {"number=T3-11", "name.zh_CN=Child 11", "test1number=LC031"},
            {"number=T3-12", "name.zh_CN=Child 12", "test1number=LC030", "remark=ok"}}}});
    }

    /** Imports the workbook of the kind from the start page, printing the store before and after. */
    public static void run(String kind, String mode) throws Exception {
        ExampleStore.load(ImportJob.INPUT);
        ExampleStore.load(INPUT);
        // An unknown kind leaves spec null, and the cast below throws NullPointerException.
        Object[] spec = KINDS.get(kind);
        // A new temp file for each run, its name starting with the kind, such as types-delete-.
        File file = File.createTempFile("types-" + kind + "-", ".xlsx");
        workbook((Long) spec[0], (String[][][]) spec[1], file);
        System.out.println("== before");
        printRecords();
        // Unlike ImportJob.run, a rejected upload is not reported here; the page comes back as it
        // is, and the labels below print what it holds.
        FormView page = importFile(file, mode);
        System.out.println("page state: " + page.getPageCache().get("currentStatus"));
        for (String label : new String[] {"lblimporttype", "lbtotalcount2", "lblsuccesscount2", "lblfailcount2"}) {
            System.out.println("  " + label + " = " + ((Label) page.getControl(label)).getText());
        }
        System.out.println("== after");
        printRecords();
        if (Boolean.TRUE.equals(page.getVisibility().get("btndownerror"))) {
            ImportJob.printWorkbook(ImportJob.download(page, "btndownerror"));
        }
    }

    /** Opens the start page, uploads the file, picks the mode (when given), starts and waits for the end. */
    public static FormView importFile(File file, String mode) throws Exception {
        // The same step order as ImportJob.run: the upload must leave currentStatus at upload
        // before the start click, and a mode is set only after the next-step click.
        FormView page = ImportJob.openStartPage("lc_importtest1", mode == null ? null : ImportJob.MODE_CHOICE);
        ImportJob.upload(page, file);
        ImportJob.printActions(page);
        if (!"upload".equals(page.getPageCache().get("currentStatus"))) {
            return page;
        }
        if (mode != null) {
            page.click("btndownstep");
            page.getModel().setValue("model", mode);
        }
        page.click("btnstart");
        // The caller reads the end state from the page, so the value awaitEnd returns is dropped.
        ImportJob.awaitEnd(page);
        return page;
    }

    /** The records of the three sample entities, each entry row on a line of its own. */
    static void printRecords() {
        for (String entity : new String[] {"lc_importtest1", "lc_importtest2", "lc_importtest3"}) {
            System.out.println(entity + ":");
            for (DynamicObject obj : MemoryStore.rows(entity)) {
                String text = ImportJob.describe(obj);
                // Each record line is cut before ", entryentity=" and closed with "}", so the
                // entries, and any properties describe lists after them, stay off that line.
                System.out.println("  " + (text.contains(", entryentity=") ? text.split(", entryentity=")[0] + "}" : text));
                // Entry rows print only for types that have an entryentity property, each through
                // describe.
                if (obj.containsProperty("entryentity")) {
                    for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
                        System.out.println("    entry " + ImportJob.describe(row));
                    }
                }
            }
        }
    }

    /**
     * Downloads the template through the template service and fills its sheets (one array of rows per sheet): a value
     * "key=v" goes to the first column of that key, "entity:key=v" to the column of that entity's block (MESS).
     */
    public static void workbook(long tplId, String[][][] sheets, File out) throws Exception {
        DynamicObject tpl = MemoryStore.load("hies_diaetplconf", tplId);
        // The template is loaded by pk and rendered by TemplateService.genPreView; the result's
        // data is the file URL read below.
        Result result = new TemplateService().genPreView(tpl, new HashMap<>());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) result.getData());
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            int sheetIndex = 0;
            for (String[][] rows : sheets) {
                // Hidden sheets are passed over, so each rows array fills the next shown sheet.
                while (wb.isSheetHidden(sheetIndex)) {
                    sheetIndex++;
                }
                Sheet sheet = wb.getSheetAt(sheetIndex++);
                // sheetIndex has already moved on, so 1 means workbook index 0, whose keys are on
                // row index 4; every later sheet has them on index 3.
                int keyRow = sheetIndex == 1 ? 4 : 3;
                Map<String, Integer> cols = new HashMap<>();
                String block = "";
                for (Cell cell : sheet.getRow(keyRow)) {
                    // The cell three rows above a key marks a block when it contains "##". The
                    // text between the first and second "##" becomes the block name and holds for
                    // the following columns until the next marker.
                    Cell blockCell = sheet.getRow(keyRow - 3).getCell(cell.getColumnIndex());
                    if (blockCell != null && blockCell.getStringCellValue().contains("##")) {
                        block = blockCell.getStringCellValue().split("##")[1];
                    }
                    // Every key is stored as block:key, such as lc_importtest2:number, and as the
                    // plain key for its first column only; before any marker the block is empty,
                    // which gives :number.
                    cols.put(block + ":" + cell.getStringCellValue(), cell.getColumnIndex());
                    cols.putIfAbsent(cell.getStringCellValue(), cell.getColumnIndex());
                }
                // Data rows start two rows below the key row: index 6 on workbook sheet 0 and
                // index 5 on the others.
                int rowIndex = keyRow + 2;
                for (String[] values : rows) {
                    Row row = sheet.createRow(rowIndex++);
                    for (String value : values) {
                        String[] kv = value.split("=", 2);
                        String key = kv[0];
                        // A key with no column fails at once, naming the key and the columns
                        // found.
                        if (!cols.containsKey(key)) throw new IllegalStateException(key + " not in " + cols);
                        row.createCell(cols.get(key)).setCellValue(kv[1]);
                    }
                }
            }
            // Written out only after every sheet is filled.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                wb.write(fos);
            }
        }
    }

    /**
     * Saves through the operation service as the host's save does (the service logs the plug-ins and
     * validators it runs), then exports the diae_bdtest list.
     */
    public static void testOps() throws Exception {
        // BD-2 and CI-1 are saved without a name.
        save("lc_importtest1", "LC050", "Saved by the save operation");
        save("diae_bdtest", "BD-1", "Performance test 1");
        save("diae_bdtest", "BD-2", null);
        save("lc_composeinstore", "CI-1", null);
        ImportJob.printStore("diae_bdtest");
        ImportJob.printStore("lc_composeinstore");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("diae_bdtest");
        FormView list = SessionManager.getCurrent().open(parameter);
        // Elapsed time is printed in whole seconds by integer division, so 1999 ms prints 1 s.
        long start = System.currentTimeMillis();
        list.invokeOperation("export");
        System.out.println("export of diae_bdtest took " + (System.currentTimeMillis() - start) / 1000 + " s");
        // The export file is the last download the list recorded.
        ImportJob.printWorkbook(ImportJob.lastDownload(list));
    }

    private static void save(String entity, String number, String name) {
        // A new object of the entity's type; only number is set, plus name when one is given,
        // before the save.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        if (name != null) {
            obj.set("name", new LocaleString(name));
        }
        // Runs the save operation locally on this one object with default options; success and the
        // error and validation messages are read from the result.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {obj},
                OperateOption.create());
        System.out.println("save " + entity + " " + number + ": success=" + result.isSuccess() + " "
                + result.getAllErrorOrValidateInfo());
    }

    /** An import plug-in a user registers on a template to save multi-entity bills in batches. */
    public static class BatchMultiCallOpPlugin implements HRImportPlugin {
        /**
         * Turns on batch multi-call saving in the afterInitContext event, once the host has built
         * the import context.
         */
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            args.setEnableBatchMultiCallOp(true);
        }
    }
}
