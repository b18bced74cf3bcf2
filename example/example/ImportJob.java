/*
 * Drives the hies_importstart page as a user would, through FormView calls, and prints what it
 * records. sample and fillTemplate download a stored template through TemplateJob's template list
 * and write data rows under its key row. run loads the example records, opens the page, uploads a
 * file, optionally picks a mode, starts the import and polls until the page leaves its running
 * states, then prints the counts, the store and any error report. The remaining public methods are
 * helpers that ImportTypesJob and PluginJob call in the same order: openStartPage, upload, click,
 * awaitEnd, download.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;

/**
 * The start page of an import, as the host opens it and a user works it.
 */
public class ImportJob {

    /**
     * Loaded by sample and run, and by the other jobs, before they read templates or records from
     * the store.
     */
    static final String INPUT = "example/input/import.json";

    /** The import plug-in that shows the mode choice (btndownstep) on the start page. */
    public static final String MODE_CHOICE = "kd.hr.impt.formplugin.plugindemo.AfterLoadStartPageEventPlugin";

    /** Downloads the template IMP_LC1 through the start page's template list and fills it with the 4 sample bills. */
    public static void sample(String out) throws Exception {
        ExampleStore.load(INPUT);
        // Five rows for four bills; the second row sets only entry columns and carries no bill
        // number.
        fillTemplate(2001L, new String[][] {
            {"number=LC001", "name.zh_CN=First", "combofield=Active", "datefield=2024-01-15", "decimalfield=10.50",
                "simplebd.number=BD01", "entrytext=line 1", "entrydecimal=1.25"},
            {"entrytext=line 2", "entrydecimal=2.50"},
            {"number=LC002", "name.zh_CN=Second", "combofield=Closed", "simplebd.number=BD02"},
            {"number=LC003", "combofield=Active"},
            {"number=LC004", "name.zh_CN=Fourth", "simplebd.number=BD99"}}, out);
        System.out.println("sample written: " + out);
    }

    /**
     * Downloads a stored template as a user does and writes data rows under its header, one
     * "field key=value" per cell (an empty array is an empty row).
     */
    public static void fillTemplate(long tplId, String[][] rows, String out) throws Exception {
        DynamicObject tpl = MemoryStore.load("hies_diaetplconf", tplId);
        // The template is found on the list TemplateJob.pickTemplate returns, by its entity number
        // and its own number; the file URL is the last download that list recorded.
        String url = lastDownload(TemplateJob.pickTemplate(tpl.getString("entity.number"), tpl.getString("number")));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> cols = new HashMap<>();
            // Row index 4, the fifth row, of the first sheet holds the field keys; each key maps
            // to its column, and a later duplicate overwrites an earlier one.
            for (Cell cell : sheet.getRow(4)) {
                cols.put(cell.getStringCellValue(), cell.getColumnIndex());
            }
            // Data starts at row index 6, skipping index 5, so the first data row is sheet row 7.
            int rowIndex = 6;
            for (String[] values : rows) {
                Row row = sheet.createRow(rowIndex++);
                for (String value : values) {
                    // Limit 2 keeps any further '=' inside the value; a key missing from the key
                    // row makes cols.get return null and the unboxing throw NullPointerException.
                    String[] kv = value.split("=", 2);
                    row.createCell(cols.get(kv[0])).setCellValue(kv[1]);
                }
            }
            // The filled workbook goes to a local file; the copy in the file service is only read.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                wb.write(fos);
            }
        }
    }

    /** Opens the start page for lc_importtest1, uploads the file, starts the import and waits for the end. */
    public static void run(String file, String mode) throws Exception {
        ExampleStore.load(INPUT);
        ExampleStore.load(TemplateJob.INPUT);
        // Without a mode no import plug-in is named; with one, MODE_CHOICE adds the mode-choice
        // step to the page.
        FormView page = openStartPage("lc_importtest1", mode == null ? null : MODE_CHOICE);
        upload(page, new File(file));
        printActions(page);
        // currentStatus is upload only when the page has taken the file; any other state is
        // printed and the import is not started.
        if (!"upload".equals(page.getPageCache().get("currentStatus"))) {
            System.out.println("page state after upload: " + page.getPageCache().get("currentStatus"));
            return;
        }
        if (mode != null) {
            // The next-step click shows the mode choice, and only after it is the model field set
            // to the given mode.
            page.click("btndownstep");
            page.getModel().setValue("model", mode);
            System.out.println("mode choice shown " + page.getVisibility().get("fleselectmodel") + ", model="
                + page.getModel().getValue("model"));
        }
        page.click("btnstart");
        // Blocks until the page leaves its running states or about five minutes pass.
        String status = awaitEnd(page);
        System.out.println("page state: " + status);
        for (String label : new String[] {"lbtotalcount1", "lblsuccesscount1", "lblfailcount1", "lbtotalcount2",
            "lblsuccesscount2", "lblfailcount2", "lblterminatorcount"}) {
            System.out.println("  " + label + " = " + ((Label) page.getControl(label)).getText());
        }
        printStore("lc_importtest1");
        printStore("hies_taskinfo");
        // The error report is fetched only when its button is shown; a null or false visibility
        // skips it.
        if (Boolean.TRUE.equals(page.getVisibility().get("btndownerror"))) {
            printWorkbook(download(page, "btndownerror"));
        }
    }

    public static FormView openStartPage(String formId) {
        // Opens with no import plug-in and as a top page.
        return openStartPage(formId, null);
    }

    /** Opens the start page as the host does; importPlugin names import plug-in classes (comma separated) or is null. */
    public static FormView openStartPage(String formId, String importPlugin) {
        return openStartPage(formId, importPlugin, null);
    }

    /** Opens the start page from the parent page (a top page when parent is null). */
    public static FormView openStartPage(String formId, String importPlugin, FormView parent) {
        // The page is always hies_importstart; the target entity goes in as formId, list name and
        // a list page id, such as list-lc_importtest1.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("importPlugin", importPlugin);
        parameter.setFormId("hies_importstart");
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("ServiceAppId", "hies");
        parameter.setCustomParam("ListName", formId);
        parameter.setCustomParam("pageId", "list-" + formId);
        // A null parent opens the page in the current session; otherwise the parent shows it as a
        // child with no close callback.
        return parent == null ? SessionManager.getCurrent().open(parameter) : parent.showForm(parameter, null);
    }

    /** The user's browser puts the file into the temp file cache; the page hears the upload. */
    public static void upload(FormView page, File file) throws Exception {
        String url;
        try (FileInputStream in = new FileInputStream(file)) {
            // The file is copied into the temp file cache and its stream closed before the page
            // hears of it; only the returned URL, the name and the byte size reach the page, under
            // the fileupload key.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(file.getName(), in, 3600);
        }
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("url", url);
        attachment.put("name", file.getName());
        attachment.put("size", file.length());
        page.upload("fileupload", attachment);
    }

    /** Polls both progress bars once a second, as the host's timer does, until the page leaves the running states. */
    public static String awaitEnd(FormView page) throws InterruptedException {
        // 300 polls one second apart come to about five minutes; after that the status is returned
        // whatever it is, so a caller may get a running state.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(1000);
            page.pollProgress();
            String status = page.getPageCache().get("currentStatus");
            // validate, instore and selectModle count as running; any other value, null included,
            // ends the wait.
            if (!"validate".equals(status) && !"instore".equals(status) && !"selectModle".equals(status)) {
                return status;
            }
        }
        return page.getPageCache().get("currentStatus");
    }

    public static void printActions(FormView page) {
        for (Map<String, Object> action : page.getActions()) {
            System.out.println("page " + action.get("action") + ": " + action.get("value"));
        }
    }

    /** Clicks a download button; while the page says the report is still being made, tries again a second later. */
    public static String download(FormView page, String button) throws InterruptedException {
        // Counts download actions before clicking, so a new one can be told apart from earlier
        // downloads on the same page.
        int downloads = downloads(page);
        // At most 30 clicks; the loop stops as soon as the count rises. The sleep runs only after
        // a click that added no download, as when a report is still being built.
        for (int i = 0; i < 30 && downloads(page) == downloads; i++) {
            page.click(button);
            if (downloads(page) == downloads) {
                Thread.sleep(1000);
            }
        }
        // If no new download ever appears, this returns the last earlier one, or null when the
        // page has none.
        return lastDownload(page);
    }

    private static int downloads(FormView page) {
        int count = 0;
        for (Map<String, Object> action : page.getActions()) {
            count += "download".equals(action.get("action")) ? 1 : 0;
        }
        return count;
    }

    public static String lastDownload(FormView page) {
        // The last download action wins, so later downloads on one page hide earlier ones; an
        // action with a null value yields the string "null".
        String url = null;
        for (Map<String, Object> action : page.getActions()) {
            if ("download".equals(action.get("action"))) {
                url = String.valueOf(action.get("value"));
            }
        }
        System.out.println("downloaded: " + url);
        return url;
    }

    public static void printStore(String entity) {
        System.out.println(entity + ":");
        for (DynamicObject obj : MemoryStore.rows(entity)) {
            System.out.println("  " + describe(obj));
        }
    }

    /** A record as text: its set values, base data by number, entries as lists of rows. */
    public static String describe(DynamicObject obj) {
        StringBuilder text = new StringBuilder("{");
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                StringBuilder rows = new StringBuilder("[");
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.append(rows.length() > 1 ? ", " : "").append(describe(row));
                }
                value = rows.append("]");
            } else if (value instanceof DynamicObject) {
                // A base-data reference shows as the referenced record's number.
                value = ((DynamicObject) value).getString("number");
            }
            // A value longer than 100 characters is cut to its first 100 followed by "...".
            if (value != null && value.toString().length() > 100) {
                value = value.toString().substring(0, 100) + "...";
            }
            // Null values, empty text and empty entry lists "[]" are left out, so only set values
            // appear.
            if (value != null && !"".equals(value.toString()) && !"[]".equals(value.toString())) {
                // text.length() > 1 tells whether anything follows the opening brace, so the first
                // pair gets no comma.
                text.append(text.length() > 1 ? ", " : "").append(prop.getName()).append("=").append(value);
            }
        }
        return text.append("}").toString();
    }

    public static void printWorkbook(String url) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                // Hidden sheets are skipped. Rows are numbered from 1, cells go through
                // DataFormatter so numbers and dates print as shown, and cells POI does not store
                // are left out.
                if (wb.isSheetHidden(wb.getSheetIndex(sheet))) {
                    continue;
                }
                System.out.println("sheet " + sheet.getSheetName() + ":");
                for (Row row : sheet) {
                    StringBuilder line = new StringBuilder("  row " + (row.getRowNum() + 1) + ":");
                    for (Cell cell : row) {
                        line.append(" | ").append(formatter.formatCellValue(cell));
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
