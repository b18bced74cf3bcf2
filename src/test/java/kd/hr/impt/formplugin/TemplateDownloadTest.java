/*
 * Checks template download and upload end to end against an in-memory store. Each test starts from
 * the example input loaded into MemoryStore, drives a start page, a template list or a download
 * dialog through ImportJob and TemplateJob, and then reads the produced workbook back with Apache
 * POI. The private helpers share one sheet layout: field keys sit in row index 4 (the fifth row),
 * a label with an optional cell comment in row index 5, and data rows start at index 6. List
 * validations are read by following their formula to the row that holds the allowed values.
 */
package kd.hr.impt.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.ExampleStore;
import example.ImportJob;
import example.TemplateJob;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.MemoryStore;

/** Template download and the file check through the start page, the template list and the base-data dialog, as the host example runs them. */
public class TemplateDownloadTest {

    /**
     * Each test gets its own fresh directory for the filled and misfit workbooks it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadExampleInput() throws Exception {
        // Clearing first means each test sees only the two example inputs, even after
        // baseDataColumnsFollowTheImportAttribute has saved changes to template 2001.
        MemoryStore.clear();
        ExampleStore.load("example/input/import.json");
        ExampleStore.load("example/input/template.json");
    }

    @Test
    public void downloadedTemplateFilledWithRowsImports() throws Exception {
        // The single data row is given as header-key=value pairs, using keys such as name.zh_CN
        // and simplebd.number as they appear in row index 4.
        File file = folder.newFile("filled.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC101", "name.zh_CN=Filled", "combofield=Active", "simplebd.number=BD03", "entrytext=e1"}},
            file.getPath());

        // The file only counts once btnstart is clicked, and awaitEnd gives the final status,
        // which must be "finished".
        FormView page = ImportJob.openStartPage("lc_importtest1");
        ImportJob.upload(page, file);
        page.click("btnstart");
        assertEquals("finished", ImportJob.awaitEnd(page));

        // Index 0 assumes that the bill just imported is the first row the store holds for
        // lc_importtest1.
        DynamicObject saved = MemoryStore.rows("lc_importtest1").get(0);
        assertEquals("LC101", saved.getString("number"));
        // The base-data cell held only the number BD03, so this shows that the number was resolved
        // to a stored record.
        assertEquals("BD03", saved.getDynamicObject("simplebd").getString("number"));
        assertEquals("e1", saved.getDynamicObjectCollection("entryentity").get(0).getString("entrytext"));
    }

    @Test
    public void templateWithConditionFieldHoldsTheChosenBaseData() throws Exception {
        FormView list = TemplateJob.pickTemplate("lc_importtest1", "IMP_LC1D");
        FormView dialog = list.getChildren().get(0);
        assertEquals("hies_diaedatadown", dialog.getMetadata().getNumber());
        // Two base-data ids are chosen. The sheet then holds one record per data row, in this
        // order, written as number##name: 1001 lands in row 6 and 1003 in row 7, and row 8 stays
        // empty.
        dialog.getModel().setValue("lc_importtest1_simplebd", new Object[] {1001L, 1003L});
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        Sheet sheet = firstSheet(ImportJob.lastDownload(dialog));
        int col = keys(sheet).indexOf("simplebd");
        assertEquals("BD01##Alpha", text(sheet, 6, col));
        assertEquals("BD03##Gamma", text(sheet, 7, col));
        // The empty string comes from text() when the row or cell does not exist.
        assertEquals("", text(sheet, 8, col));
    }

    @Test
    public void eachMisfitFileIsRefusedWithItsMessage() throws Exception {
        String dir = folder.newFolder("bad").getPath();
        // One workbook is written into dir for each name below, and it is read back as name.xlsx.
        TemplateJob.badFiles(dir);
        // Each pair holds a file name and a fragment that its refusal message must contain.
        // no-number and unknown-number expect the same fragment.
        String[][] expected = {
            {"no-number", "导入模板中缺失模板编码信息"},
            {"unknown-number", "导入模板中缺失模板编码信息"},
            {"other-entity", "不属于当前页面的对应引入模板"},
            {"disabled", "模板编码“IMP_LC1OFF“对应的模板未启用"},
            {"no-mustfill", "第5行的必填字段“number（Number）”"},
            {"unknown-column", "字段编码为“nosuchfield”，与引入模板不匹配"},
            {"empty", "视为该模板为空模板"}};
        for (String[] file : expected) {
            // Each file gets a fresh start page, so a refusal left by the previous file cannot
            // colour this one.
            FormView page = ImportJob.openStartPage("lc_importtest1");
            ImportJob.upload(page, new File(dir, file[0] + ".xlsx"));

            // A refused upload leaves the page in "init"; the file name is used as the assertion
            // message.
            assertEquals(file[0], "init", page.getPageCache().get("currentStatus"));
            String message = null;
            // If several showConfirm actions were sent, the loop keeps the last one.
            for (Map<String, Object> action : page.getActions()) {
                if ("showConfirm".equals(action.get("action"))) {
                    message = String.valueOf(((Map<?, ?>) action.get("value")).get("message"));
                }
            }
            assertTrue(file[0] + ": " + message, message != null && message.contains(file[1]));
        }
    }

    @Test
    public void listShowsEnabledImportTemplatesOfTheEntityAndChosenType() {
        FormView start = ImportJob.openStartPage("lc_importtest1");
        // This has to be set before btndowntpl is clicked; the list opens as the start page's
        // first child.
        TemplateJob.showTemplatesInList();
        start.click("btndowntpl");
        ListView list = (ListView) start.getChildren().get(0);
        // With "new", the list shows IMP_LC1D and IMP_LC1 in that order, the add and update radios
        // are visible and the delete radio is hidden; with "update", only IMP_LC1U is shown.
        list.getModel().setValue("importtype", "new");
        assertEquals("[IMP_LC1D, IMP_LC1]", shownNumbers(list).toString());
        assertEquals(Boolean.TRUE, list.getVisibility().get("radadd"));
        assertEquals(Boolean.TRUE, list.getVisibility().get("radupdate"));
        assertEquals(Boolean.FALSE, list.getVisibility().get("raddelete"));

        list.getModel().setValue("importtype", "update");
        assertEquals("[IMP_LC1U]", shownNumbers(list).toString());
    }

    @Test
    public void baseDataColumnsFollowTheImportAttribute() throws Exception {
        // Each pair holds an imptattr value for simplebd and the header keys starting with
        // simplebd that the download must then contain.
        String[][] expected = {
            {"number", "[simplebd.number, simplebd.name]"},
            {"name", "[simplebd.name]"},
            {"number_name", "[simplebd]"},
            {"id", "[simplebd.id]"}};
        for (String[] attr : expected) {
            // Every round reloads template 2001, sets imptattr on its simplebd tree row and saves
            // it, so each round overwrites the previous one before the next download is built.
            DynamicObject tpl = MemoryStore.load("hies_diaetplconf", 2001L);
            for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
                if ("simplebd".equals(row.getString("fieldnumber"))) {
                    row.set("imptattr", attr[0]);
                }
            }
            MemoryStore.save(tpl);
            List<String> simplebd = new ArrayList<>();
            for (String key : keys(firstSheet(ImportJob.lastDownload(TemplateJob.pickTemplate("lc_importtest1", "IMP_LC1"))))) {
                if (key.startsWith("simplebd")) {
                    simplebd.add(key);
                }
            }
            // The attribute is used as the assertion message so that a failing round names itself.
            assertEquals(attr[0], attr[1], simplebd.toString());
        }
    }

    @Test
    public void comboAndYesNoColumnsGetStrictListValidations() throws Exception {
        Sheet sheet = firstSheet(ImportJob.lastDownload(TemplateJob.pickTemplate("lc_importtest1", "IMP_LC1U")));
        // true picks the validation that shows an error box, which is the case for the combo and
        // yes/no columns.
        assertEquals("[Active, Closed]", listValues(sheet, keys(sheet).indexOf("combofield"), true).toString());
        assertEquals("[是, 否]", listValues(sheet, keys(sheet).indexOf("boolfield"), true).toString());
    }

    @Test
    public void baseDataListsOfferOnlyEnabledRecords() throws Exception {
        Sheet sheet = firstSheet(ImportJob.lastDownload(TemplateJob.pickTemplate("lc_importtest1", "IMP_LC1")));
        // false picks the hint list, the one without an error box. BD01 to BD03 are expected, the
        // enabled records only.
        assertEquals("[BD01, BD02, BD03]", listValues(sheet, keys(sheet).indexOf("simplebd.number"), false).toString());
    }

    @Test
    public void updateTemplateHasAnEntryIdColumnWithItsNote() throws Exception {
        Sheet sheet = firstSheet(ImportJob.lastDownload(TemplateJob.pickTemplate("lc_importtest1", "IMP_LC1U")));
        List<String> keys = keys(sheet);
        int col = keys.indexOf("entryentity_id");
        // The entry id column must sit after name.zh_CN, and its label and cell comment are in row
        // index 5.
        assertTrue(keys.toString(), col > keys.indexOf("name.zh_CN"));
        assertEquals("内码", text(sheet, 5, col));
        assertTrue(sheet.getCellComment(new org.apache.poi.ss.util.CellAddress(5, col)).getString().getString()
            .contains("内码是匹配单据体"));
    }

    private static List<String> shownNumbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> row : list.getBillList().getShownRows()) {
            // String.valueOf turns a row without a number into "null" instead of failing.
            numbers.add(String.valueOf(row.get("number")));
        }
        return numbers;
    }

    /** The first sheet of a downloaded workbook (read whole into memory). */
    private static Sheet firstSheet(String url) throws Exception {
        // The stream is closed once XSSFWorkbook has parsed it, and the returned sheet stays
        // usable.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    /** The field keys of the header (row 5). */
    private static List<String> keys(Sheet sheet) {
        List<String> keys = new ArrayList<>();
        // getLastCellNum is one past the last cell index, so a header in columns A to F gives 6
        // and the loop covers indexes 0 to 5.
        for (int c = 0; c < sheet.getRow(4).getLastCellNum(); c++) {
            keys.add(text(sheet, 4, c));
        }
        return keys;
    }

    private static String text(Sheet sheet, int row, int col) {
        Row r = sheet.getRow(row);
        // DataFormatter returns the text as Excel would display it, so numeric cells do not come
        // back as doubles.
        return r == null || r.getCell(col) == null ? "" : new DataFormatter().formatCellValue(r.getCell(col));
    }

    /** The values of the strict (or hint) list validation on a column, read from the hidden sheet it refers to. */
    private static List<String> listValues(Sheet sheet, int col, boolean strict) {
        for (DataValidation validation : sheet.getDataValidations()) {
            // A validation matches when its error-box flag equals strict and its first region
            // starts at col. The first match wins, and null means that no validation matched.
            if (validation.getShowErrorBox() == strict
                && validation.getRegions().getCellRangeAddresses()[0].getFirstColumn() == col) {
                // For a formula such as 'opts'!$A$3:$C$3, ref[0] loses its quotes to give the
                // sheet name opts. The greedy ".*\$" strips everything up to the last $, leaving
                // "3", so the values are read from row index 2.
                String[] ref = validation.getValidationConstraint().getFormula1().split("!");
                Sheet list = sheet.getWorkbook().getSheet(ref[0].replace("'", ""));
                Row row = list.getRow(Integer.parseInt(ref[1].replaceAll(".*\\$", "")) - 1);
                List<String> values = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    values.add(text(list, row.getRowNum(), c));
                }
                return values;
            }
        }
        return null;
    }
}
