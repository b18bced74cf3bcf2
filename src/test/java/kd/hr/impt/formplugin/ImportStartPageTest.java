/*
 * Imports workbooks into lc_importtest1 through the start page. Each test uploads the file, clicks
 * start, waits for the end, and then checks the counters on the page's labels, the stored records
 * and the error report's first sheet. Each test changes its template before filling it, or adds
 * base data, to reach a given validator or row-grouping rule.
 */
package kd.hr.impt.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;

/** Imports through the import start page, as the host example runs it. */
public class ImportStartPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadExampleInput() throws Exception {
        // Cleared first so that records from other tests do not change the counts.
        MemoryStore.clear();
        ExampleStore.load("example/input/import.json");
    }

    @Test
    public void importSavesGoodBillsAndReportsEachBadRow() throws Exception {
        File file = folder.newFile("sample.xlsx");
        ImportJob.sample(file.getPath());

        FormView page = importFile(file);

        assertEquals("finished", page.getPageCache().get("currentStatus"));
        assertEquals("2", label(page, "lblsuccesscount1"));
        // Two bills saved and two failed. The failures are one with a missing base data record and
        // one naming the unknown BD99.
        assertEquals("2", label(page, "lblfailcount1"));
        Map<String, DynamicObject> stored = stored();
        assertEquals(2, stored.size());
        assertEquals(2, stored.get("LC001").getDynamicObjectCollection("entryentity").size());
        assertEquals("BD02", stored.get("LC002").getDynamicObject("simplebd").getString("number"));
        Map<String, String> errors = errorRows(page);
        assertEquals(2, errors.size());
        assertTrue(errors.get("LC003"), errors.get("LC003").contains("无数据"));
        assertTrue(errors.get("LC004"), errors.get("LC004").contains("BD99"));
    }

    @Test
    public void validatorsGiveEachBadCellItsMessage() throws Exception {
        // Two base data records share number BD07, so LC014's reference matches more than one.
        addBaseData(1007L, "BD07");
        addBaseData(1008L, "BD07");
        DynamicObject tpl = MemoryStore.load("hies_diaetplconf", 2001L);
        // Making number the unique key turns the two LC020 rows into a duplicate. Their names
        // differ, so they are two bills rather than one.
        tpl.set("mainentityuniqueval", "number");
        MemoryStore.save(tpl);
        File file = folder.newFile("rules.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC010", "name.zh_CN=n", "decimalfield=abc"},
            {"number=LC011", "name.zh_CN=n", "datefield=2024-13-45"},
            {"number=LC012", "name.zh_CN=n", "decimalfield=1.234"},
            {"number=LC013", "name.zh_CN=n", "combofield=Unknown"},
            {"number=LC014", "name.zh_CN=n", "simplebd.number=BD07"},
            {"number=LC020", "name.zh_CN=n"},
            {"number=LC020", "name.zh_CN=m"},
            {"number=LC050", "name.zh_CN=ok", "combofield=Closed", "decimalfield=3.5", "datefield=2024-02-29"}},
            file.getPath());

        FormView page = importFile(file);

        Map<String, String> errors = errorRows(page);
        assertTrue(errors.get("LC010"), errors.get("LC010").contains("“abc”格式有误"));
        assertTrue(errors.get("LC011"), errors.get("LC011").contains("“2024-13-45”格式有误"));
        assertTrue(errors.get("LC012"), errors.get("LC012").contains("小数2位"));
        assertTrue(errors.get("LC013"), errors.get("LC013").contains("“Unknown”填写错误"));
        assertTrue(errors.get("LC014"), errors.get("LC014").contains("匹配到多条数据"));
        assertTrue(errors.get("LC020"), errors.get("LC020").contains("重复"));
        // The first LC020 is saved and the second is reported as a repeat, so of eight bills six
        // fail: LC010 to LC014 and one LC020.
        assertEquals("[LC020, LC050]", stored().keySet().toString());
        assertEquals("8", label(page, "lbtotalcount1"));
        assertEquals("6", label(page, "lblfailcount1"));
    }

    @Test
    public void uniqueKeyValuesThatJoinToTheSameTextAreNoRepeat() throws Exception {
        DynamicObject tpl = MemoryStore.load("hies_diaetplconf", 2001L);
        // Number and decimal joined would read "LC061"+"5" and "LC06"+"15", both "LC0615", yet the
        // key keeps the fields apart and neither row fails.
        tpl.set("mainentityuniqueval", "number,decimalfield");
        MemoryStore.save(tpl);
        File file = folder.newFile("unique.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC061", "name.zh_CN=n", "decimalfield=5"},
            {"number=LC06", "name.zh_CN=n", "decimalfield=15"}},
            file.getPath());

        FormView page = importFile(file);

        assertEquals("0", label(page, "lblfailcount1"));
        assertEquals(2, stored().size());
    }

    @Test
    public void anEmptyRowClosesABillAndSameMainCellsContinueIt() throws Exception {
        File file = folder.newFile("layout.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC030", "name.zh_CN=n", "entrytext=e1"},
            {"number=LC030", "name.zh_CN=n", "entrytext=e2"},
            {},
            {"number=LC031", "name.zh_CN=n", "entrytext=e3"}},
            file.getPath());

        FormView page = importFile(file);

        // The first two rows share their main cells and form one bill. The blank row closes it, so
        // there are two bills.
        assertEquals("2", label(page, "lbtotalcount1"));
        Map<String, DynamicObject> stored = stored();
        assertEquals(2, stored.get("LC030").getDynamicObjectCollection("entryentity").size());
        assertEquals(1, stored.get("LC031").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void anEmptyRowThenTheSameMainCellsStartsANewBill() throws Exception {
        File file = folder.newFile("again.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC030", "name.zh_CN=n", "entrytext=e1"},
            {},
            {"number=LC030", "name.zh_CN=n", "entrytext=e2"}},
            file.getPath());

        FormView page = importFile(file);

        // The same main cells after a blank row start a second bill instead of continuing the
        // first.
        assertEquals("2", label(page, "lbtotalcount1"));
        assertTrue(stored().containsKey("LC030"));
    }

    @Test
    public void anEmptyRowThenAnEntryOnlyRowIsABillOfItsOwn() throws Exception {
        File file = folder.newFile("entryonly.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC030", "name.zh_CN=n", "entrytext=e1"},
            {},
            {"entrytext=e2"}},
            file.getPath());

        FormView page = importFile(file);

        assertEquals("2", label(page, "lbtotalcount1"));
        // The entry-only row after the blank does not join LC030, which keeps its one entry.
        assertEquals(1, stored().get("LC030").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void theErrorReportLabelsTheFirstRowOfAFailedBill() throws Exception {
        File file = folder.newFile("label.xlsx");
        ImportJob.fillTemplate(2001L, new String[][] {
            {"number=LC040", "name.zh_CN=n"},
            {"number=LC041", "name.zh_CN=n", "entrytext=e1"},
            {"entrytext=e2", "entrydecimal=abc"}},
            file.getPath());

        FormView page = importFile(file);

        // LC041's second row holds the bad decimal, but the failure label sits in the result cell
        // of the bill's first row.
        assertEquals("失败", errorRows(page).get("LC041"));
    }

    private static void addBaseData(long id, String number) {
        DynamicObject bd = new DynamicObject(EntityMetadataCache.getDataEntityType("lc_simplebd"));
        bd.set("id", id);
        bd.set("number", number);
        // Marked enabled so that the record can be matched by number.
        bd.set("enable", "1");
        MemoryStore.save(bd);
    }

    private FormView importFile(File file) throws Exception {
        // Upload must come before the start click. awaitEnd blocks until the import ends.
        FormView page = ImportJob.openStartPage("lc_importtest1");
        ImportJob.upload(page, file);
        page.click("btnstart");
        ImportJob.awaitEnd(page);
        return page;
    }

    private static String label(FormView page, String key) {
        return ((Label) page.getControl(key)).getText();
    }

    private static Map<String, DynamicObject> stored() {
        // Keeps the store's row order, which the asserted key list depends on.
        Map<String, DynamicObject> byNumber = new LinkedHashMap<>();
        for (DynamicObject obj : MemoryStore.rows("lc_importtest1")) {
            byNumber.put(obj.getString("number"), obj);
        }
        return byNumber;
    }

    /** Clicks "download errors" and reads the result workbook: bill number -> result message. */
    private static Map<String, String> errorRows(FormView page) throws Exception {
        String url = ImportJob.download(page, "btndownerror");
        Map<String, String> rows = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // Only the first sheet is read.
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                // Counting from zero, rows 0 to 5 are skipped. Column 1 is the bill number and
                // column 0 the result.
                if (row.getRowNum() > 5 && row.getCell(1) != null) {
                    rows.put(formatter.formatCellValue(row.getCell(1)), formatter.formatCellValue(row.getCell(0)));
                }
            }
        }
        return rows;
    }
}
