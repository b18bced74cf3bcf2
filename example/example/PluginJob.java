/*
 * Shows named import plug-ins at work on one import, from template download to the task record.
 * run resolves the plug-in names, picks the template the first one fits from TEMPLATES, and opens
 * the start page with all of them. The template is then downloaded through the page's template
 * list, filled by fill from ROWS, uploaded and imported, with the store printed before and after.
 * The task records' plug-in and performance logs come last, then any error report. A template
 * without rows in ROWS stops after the download.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.MemoryStore;

/**
 * Import plug-ins named in the start page's importPlugin param. The user downloads the template the first
 * plug-in fits from the start page, fills it, uploads it on the same page and starts the import; each step prints
 * what the page shows, then the store and the task record.
 */
public class PluginJob {

    static final String INPUT = "example/input/plugins.json";

    /**
     * Prefix for plug-in names given without a package.
     */
    static final String DEMO = "kd.hr.impt.formplugin.plugindemo.";

    /** The template (example/input/plugins.json, import.json) each demo plug-in fits; IMP_LC1 for the rest. */
    static final Map<String, String> TEMPLATES = new HashMap<>();

    /** The rows a user fills in per template and sheet, "field key=value" per cell; none: download only. */
    static final Map<String, String[][][]> ROWS = new HashMap<>();

    static {
        // Keyed by the simple class name of the first plug-in only.
        TEMPLATES.put("DemoImportPlugin", "IMP_KD42");
        TEMPLATES.put("DemoImportIgnoreFieldPlugin", "IMP_JNC");
        TEMPLATES.put("DemoDynamicLoadPlugin", "IMP_JNC");
        TEMPLATES.put("beforeShowTemplateSelectListEventPlugin", "337");
        TEMPLATES.put("ImptBeforeWriteDataPlugin", "337");
        TEMPLATES.put("DemoAfterConvertDynamicObjectsEventPlugin", "IMP_LC1_UAN");
        TEMPLATES.put("F7UniqueValMapPlugin", "IMP_LC1_F7");
        TEMPLATES.put("AfterDataTempStorePlugin", "IMP_LCT");
        TEMPLATES.put("MultiEntityDbTranOrderBySeqPlugin", "IMP_LC1_MULTI");
        TEMPLATES.put("ExcludeMultiEntityDbTranPlugin", "IMP_LC1_MULTI");
        ROWS.put("IMP_LC1", new String[][][] {{
            {"number=LC001", "name.zh_CN=First", "combofield=Active", "simplebd.number=BD01", "entrytext=line 1"},
            {"entrytext=line 2"},
            {"number=LC002", "name.zh_CN=Second", "combofield=Closed", "simplebd.number=BD02"},
            {"number=LC003", "name.zh_CN=Third", "combofield=Active"}}});
        ROWS.put("IMP_JNC", new String[][][] {{
            {"number=C01", "name.zh_CN=Java", "textfield=T1", "controlFlag=Y"},
            {"number=C02", "name.zh_CN=Excel", "controlFlag=Y"},
            {"number=C02", "name.zh_CN=Excel again"}}});
        ROWS.put("IMP_KD42", new String[][][] {{
            {"number=S01", "name.zh_CN=First sample", "textfield=T1", "controlFlag=Y"},
            {"number=S02", "name.zh_CN=Second sample", "controlFlag=N"}}});
        ROWS.put("IMP_LC1_UAN", new String[][][] {{
            {"number=LC001", "name.zh_CN=First, updated", "combofield=Active"},
            {"number=LC009", "name.zh_CN=Ninth, new", "combofield=Closed", "simplebd.number=BD02"}}});
        ROWS.put("IMP_LC1_F7", new String[][][] {{
            {"number=LC001", "name.zh_CN=First, updated", "simplebd.number=BD01", "number2=X1"},
            {"number=LC005", "name.zh_CN=Fifth", "simplebd.number=BD02", "number2=X1"},
            {"number=LC006", "name.zh_CN=Sixth", "simplebd.number=BD02", "number2=X2"}}});
        ROWS.put("IMP_LCT", new String[][][] {{{"number=T01", "name.zh_CN=Named"}, {"number=T02"}}});
        // Four sheets: the bills, then three child sheets that point to them through test1number.
        ROWS.put("IMP_LC1_MULTI", new String[][][] {
            {{"number=LC001", "name.zh_CN=First"}, {"number=LC002", "name.zh_CN=Second"}},
            {{"number=K-01", "test1number=LC001"}, {"number=K-02", "test1number=LC002"}},
            {{"number=T2-01", "test1number=LC001", "remark=kept"}, {"number=T2-02", "test1number=LC002"}},
            {{"number=T3-01", "test1number=LC001", "remark=kept"}, {"number=T3-02", "test1number=LC002"}}});
    }

    /** classNames: import plug-in classes, simple names standing for the demo package. */
    public static void run(String... classNames) throws Exception {
        ExampleStore.load(ImportJob.INPUT);
        ExampleStore.load(INPUT);
        List<String> plugins = new ArrayList<>();
        for (String name : classNames) {
            // A name containing a dot is taken as a full class name and kept; a name such as
            // MyPlugin becomes kd.hr.impt.formplugin.plugindemo.MyPlugin.
            plugins.add(name.contains(".") ? name : DEMO + name);
        }
        // afterDataTempStore fires in serial mode only: the mode choice comes with the plug-in that shows it
        boolean serial = "AfterDataTempStorePlugin".equals(classNames[0]);
        // Added once, after the named plug-ins, and only when it is not named already.
        if (serial && !plugins.contains(ImportJob.MODE_CHOICE)) {
            plugins.add(ImportJob.MODE_CHOICE);
        }
        String tplNumber = TEMPLATES.getOrDefault(classNames[0], "IMP_LC1");
        DynamicObject tpl = null;
        // Scans every template record and keeps the last one whose number matches; with no match
        // tpl stays null and the next line throws.
        for (DynamicObject row : MemoryStore.rows("hies_diaetplconf")) {
            tpl = tplNumber.equals(row.getString("number")) ? row : tpl;
        }
        String entity = tpl.getString("entity.number");
        List<String> entities = new ArrayList<>();
        entities.add(entity);
        // The entities of the template's relations are printed with the main one before and after
        // the import.
        for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
            entities.add(relation.getString("rentity.number"));
        }

        // All plug-ins go in as one comma-separated importPlugin value.
        FormView page = ImportJob.openStartPage(entity, String.join(",", plugins));
        System.out.println("start page of " + entity + " with importPlugin " + plugins + ": model="
            + page.getModel().getValue("model"));

        TemplateJob.showTemplatesInList();
        page.click("btndowntpl");
        // The list opened by the click is taken as the page's last child.
        ListView list = (ListView) page.getChildren().get(page.getChildren().size() - 1);
        // Set to the template's import type before the rows are printed and the template is
        // selected by its pk.
        list.getModel().setValue("importtype", tpl.getString("importtype"));
        TemplateJob.printList(list);
        list.getBillList().selectRows(tpl.getPkValue());
        // Confirming the selection makes the list record a download of the template; that file is
        // saved to a temp file named after the template number.
        list.click("btnok");
        String file = Files.createTempFile(tplNumber + "-", ".xlsx").toString();
        TemplateJob.save(ImportJob.lastDownload(list), file);
        TemplateJob.printTemplate(file);
        // With no rows for this template, the job ends once the downloaded template is shown.
        if (!ROWS.containsKey(tplNumber)) {
            return;
        }

        System.out.print("before the import, ");
        entities.forEach(ImportJob::printStore);
        // The rows are written into the downloaded copy before it is uploaded, so the page
        // receives the filled file.
        fill(file, ROWS.get(tplNumber));
        ImportJob.upload(page, new File(file));
        System.out.println("uploaded; the page reads " + page.getModel().getValue("serverUrl") + ", stored uploads "
            + storedUploads(file));
        System.out.println("page state: " + page.getPageCache().get("currentStatus") + ", start button shown "
            + page.getVisibility().get("btnstart") + ", next-step button shown " + page.getVisibility().get("btndownstep"));
        // A rejected upload ends the job after printing the page's actions.
        if (!"upload".equals(page.getPageCache().get("currentStatus"))) {
            ImportJob.printActions(page);
            return;
        }
        // The mode choice runs only when the page shows the next-step button. serial is forced
        // only for AfterDataTempStorePlugin; any other plug-in keeps the page's model.
        if (Boolean.TRUE.equals(page.getVisibility().get("btndownstep"))) {
            page.click("btndownstep");
            if (serial) {
                page.getModel().setValue("model", "serial");
            }
            System.out.println("mode choice: model=" + page.getModel().getValue("model") + ", mode items shown "
                + page.getVisibility().get("flexpanelap6"));
        }
        page.click("btnstart");
        // Waits as ImportJob.awaitEnd does, then reads the second set of count labels.
        System.out.println("page state: " + ImportJob.awaitEnd(page) + ", total "
            + ((Label) page.getControl("lbtotalcount2")).getText() + ", success "
            + ((Label) page.getControl("lblsuccesscount2")).getText() + ", failed "
            + ((Label) page.getControl("lblfailcount2")).getText());
        System.out.print("after the import, ");
        entities.forEach(ImportJob::printStore);
        for (DynamicObject task : MemoryStore.rows("hies_taskinfo")) {
            // performancelog is parsed as JSON and read along trace.other and performance; a
            // missing level makes getJSONObject return null and the chained call throw.
            JSONObject log = JSONObject.parseObject(task.getString("performancelog"));
            System.out.println("task: plug-ins " + task.getString("pluginrunlog") + "\n  context after afterInitContext "
                + log.getJSONObject("trace").getJSONObject("other").get("afterInitContextEventParams")
                + "\n  runs " + log.getJSONObject("performance").get("totalExcuteCount"));
        }
        if (Boolean.TRUE.equals(page.getVisibility().get("btndownerror"))) {
            ImportJob.printWorkbook(ImportJob.download(page, "btndownerror"));
        }
    }

    /** Writes the rows under each shown sheet's header (field keys on row 5 of the first sheet, row 4 of the others). */
    static void fill(String file, String[][][] sheets) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(file)); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // Sheets are counted among the shown ones only; more row arrays than shown sheets make
            // shown.get throw.
            List<Sheet> shown = new ArrayList<>();
            wb.forEach(sheet -> {
                if (!wb.isSheetHidden(wb.getSheetIndex(sheet))) {
                    shown.add(sheet);
                }
            });
            for (int s = 0; s < sheets.length; s++) {
                Sheet sheet = shown.get(s);
                // The first shown sheet has its keys on row index 4 and the others on 3; data
                // starts two rows lower, at index 6 or 5.
                int header = s == 0 ? 4 : 3;
                Map<String, Integer> cols = new HashMap<>();
                for (Cell cell : sheet.getRow(header)) {
                    // A repeated key keeps its last column.
                    cols.put(cell.getStringCellValue(), cell.getColumnIndex());
                }
                int rowIndex = header + 2;
                for (String[] values : sheets[s]) {
                    Row row = sheet.createRow(rowIndex++);
                    for (String value : values) {
                        String[] kv = value.split("=", 2);
                        // A key missing from the header makes cols.get return null and the
                        // unboxing throw NullPointerException.
                        row.createCell(cols.get(kv[0])).setCellValue(kv[1]);
                    }
                }
            }
            // Writes back over the same path; XSSFWorkbook read the whole stream when it was
            // built, so the source file is not needed any more.
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
    }

    /** The uploaded copies of the file the host's file service holds. */
    static List<String> storedUploads(String file) throws Exception {
        List<String> found = new ArrayList<>();
        // The file service's import folder is walked to any depth and matched by file name only,
        // so copies in several subfolders are all reported, each relative to that folder.
        File folder = FileServiceFactory.getAttachmentFileService().getFile("import");
        String name = new File(file).getName();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            paths.filter(p -> p.getFileName().toString().equals(name))
                .forEach(p -> found.add(folder.toPath().relativize(p).toString()));
        }
        return found;
    }
}
