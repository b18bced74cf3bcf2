package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.schedule.form.TaskCenter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.mservice.TemplateService;

/**
 * Stop a running import, send it to the background and open it from the task centre, recover a waiting task.
 */
public class TaskJob {

    /** Bills in the workbook of stop and background: enough to be still running when the user clicks. */
    public static final int BILLS = 20000;

    /** Starts an import of a large workbook, clicks btnstop while it runs and waits for the terminated page. */
    public static void stop() throws Exception {
        // The workbook holds BILLS rows so the import is still running when btnstop is clicked.
        FormView page = start(workbook(BILLS));
        // Waits until the page shows saved bills, so the stop lands in the middle of an import,
        // not before it starts.
        awaitRunning(page);
        page.click("btnstop");
        System.out.println("page state: " + ImportJob.awaitEnd(page));
        printActions(page, "showSuccessNotification", "showTipNotification");
        // lblterminatorcount is read here only, because only a stopped import has terminated
        // bills.
        for (String key : new String[] {"lbtotalcount1", "lblsuccesscount1", "lblfailcount1", "lblterminatorcount"}) {
            System.out.println("  " + key + " = " + label(page, key));
        }
        System.out.println("lc_importtest1 records in the store: " + saved());
        printTask();
    }

    /**
     * From the lc_importtest1 list page, starts an import, sends it to the background, waits for it to end and clicks
     * it in the main page's task centre: the task list opens in the list page; once that is closed, from the main page.
     */
    public static void background() throws Exception {
        FormView mainPage = openMainPage();
        FormView listPage = openList(mainPage, "lc_importtest1");
        FormView page = start(workbook(BILLS), listPage);
        awaitRunning(page);
        // Read before btnbackground, since answering Yes closes the page; the id is still needed
        // for the ball key and awaitTaskEnd.
        String taskId = page.getPageCache().get("import_taskPKid");
        page.click("btnbackground");
        printActions(page, "closeCancelled", "showConfirm");
        // Yes closes the page while the import goes on in the background.
        page.answerMessage(MessageBoxResult.Yes);
        System.out.println("page closed: " + page.isClosed() + ", saved so far " + saved());
        String ballKey = MethodUtil.getTaskCachePath(taskId, "import", "ball");
        System.out.println("task centre: " + HRAppCache.get("hies").get(ballKey, JSONObject.class));
        // With no page left to poll, the end is seen only through the task record's etime.
        awaitTaskEnd(taskId);
        System.out.println("import ended in the background; task centre: " + HRAppCache.get("hies").get(ballKey, JSONObject.class));
        System.out.println("lc_importtest1 records in the store: " + saved());
        printTask();
        // The task is clicked twice: first with the list page open, then after it is closed, to
        // show where the task list opens each time.
        clickTask(mainPage, listPage, taskId);
        listPage.close();
        System.out.println("list page closed");
        clickTask(mainPage, listPage, taskId);
    }

    /** Clicks the task in the main page's task centre and prints the task list it opened and the page it opened in. */
    private static void clickTask(FormView mainPage, FormView listPage, String taskId) throws Exception {
        // Both sizes are taken before the click, so the new child page and the actions the click
        // added can be told apart.
        int inList = listPage.getChildren().size();
        int mainActions = mainPage.getActions().size();
        TaskCenter.click(mainPage, taskId, "import");
        // A new child on the list page means the task list opened there; otherwise it is taken as
        // opened in the main page.
        FormView openedIn = listPage.getChildren().size() > inList ? listPage : mainPage;
        // The task list is the last child of the page it opened in.
        ListView list = (ListView) openedIn.getChildren().get(openedIn.getChildren().size() - 1);
        ListShowParameter shown = (ListShowParameter) list.getFormShowParameter();
        System.out.println("task clicked: task list " + list.getListEntity() + " opened in the "
            + (openedIn == listPage ? "list page" : "main page") + ", filter: "
            + shown.getListFilterParameter().getFilter() + ", params " + shown.getCustomParams());
        // Only the actions this click added are looked at.
        for (Map<String, Object> action : mainPage.getActions().subList(mainActions, mainPage.getActions().size())) {
            if ("sendFormAction".equals(action.get("action"))) {
                System.out.println("the main page sends the actions of the "
                    + (listPage.getPageId().equals(action.get("value")) ? "list page" : "page " + action.get("value")));
            }
        }
        for (Map<String, Object> row : list.getBillList().getShownRows()) {
            System.out.println("  " + row);
        }
    }

    /** With the debug-offline setting on, the start leaves the task waiting (code 900); the scheduler recovers it. */
    public static void recover() throws Exception {
        // Set before start, since the start reads it to leave the task waiting.
        System.setProperty("hies.debugOffLineTask", "true");
        FormView page = start(workbook(3));
        printActions(page, "showMessage", "showErrorNotification");
        // One poll, so the page cache shows the waiting state before recovery.
        page.pollProgress();
        System.out.println("page state: " + page.getPageCache().get("currentStatus"));
        printTask();
        String taskId = page.getPageCache().get("import_taskPKid");
        // Long.valueOf throws NumberFormatException if the page cache holds no task id.
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", "hies",
            "IImportService", "recoveryTask", new Object[] {Long.valueOf(taskId)});
        System.out.println("recoveryTask: success=" + result.isSuccess() + ", code=" + result.getCode() + ", data="
            + result.getData());
        System.out.println("page state: " + ImportJob.awaitEnd(page));
        for (String key : new String[] {"lbtotalcount1", "lblsuccesscount1", "lblfailcount1"}) {
            System.out.println("  " + key + " = " + label(page, key));
        }
        ImportJob.printStore("lc_importtest1");
        printTask();
    }

    /** Opens the start page for lc_importtest1, uploads the workbook and clicks start. */
    public static FormView start(File file) throws Exception {
        return start(file, null);
    }

    /** The same with the start page opened from the parent page (a top page when parent is null). */
    public static FormView start(File file, FormView parent) throws Exception {
        // The input records must be in the store before the start page opens.
        ExampleStore.load(ImportJob.INPUT);
        FormView page = ImportJob.openStartPage("lc_importtest1", null, parent);
        ImportJob.upload(page, file);
        page.click("btnstart");
        System.out.println("started task " + page.getPageCache().get("import_taskPKid") + ", page state: "
            + page.getPageCache().get("currentStatus"));
        return page;
    }

    /** The template IMP_LC1 from the template service, filled with plain bills TJ00001... */
    public static File workbook(int bills) throws Exception {
        ExampleStore.load(ImportJob.INPUT);
        DynamicObject tpl = MemoryStore.load("hies_diaetplconf", 2001L);
        Result result = new TemplateService().genPreView(tpl, new HashMap<>());
        File file = File.createTempFile("taskjob-", ".xlsx");
        // The temp file is removed only when the JVM exits.
        file.deleteOnExit();
        // Closes the stream, the workbook and the output even when a cell write throws.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) result.getData());
             XSSFWorkbook wb = new XSSFWorkbook(in); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> cols = new HashMap<>();
            // Sheet row 4 (0-based) holds the field keys; this maps each key to its column. A
            // missing key later gives a NullPointerException on unboxing.
            for (Cell cell : sheet.getRow(4)) {
                cols.put(cell.getStringCellValue(), cell.getColumnIndex());
            }
            for (int i = 1; i <= bills; i++) {
                // Data starts at index 6, leaving index 5 (the name row) as it is: bill 1 goes to
                // index 6, bill 20000 to index 20005.
                Row row = sheet.createRow(5 + i);
                // Five-digit numbers: 1 -> TJ00001, 20000 -> TJ20000.
                row.createCell(cols.get("number")).setCellValue(String.format("TJ%05d", i));
                row.createCell(cols.get("name.zh_CN")).setCellValue("Bill " + i);
                row.createCell(cols.get("combofield")).setCellValue("Active");
                row.createCell(cols.get("simplebd.number")).setCellValue("BD01");
            }
            wb.write(out);
        }
        System.out.println("workbook: " + bills + " bills");
        return file;
    }

    /** The host's main page, whose task centre lists the background tasks. */
    public static FormView openMainPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("host_mainpage");
        return SessionManager.getCurrent().open(parameter);
    }

    /** The list page of an entity, opened from the main page. */
    public static ListView openList(FormView mainPage, String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return (ListView) mainPage.showForm(parameter, null);
    }

    /** Polls the progress bars every half second, as the host's timer does, until the page shows bills saved. */
    public static void awaitRunning(FormView page) throws InterruptedException {
        // At most 600 polls of 0.5 s, so about 300 s. On timeout it prints and returns without
        // throwing.
        for (int i = 0; i < 600 && label(page, "lblinstorevalue").isEmpty(); i++) {
            Thread.sleep(500);
            page.pollProgress();
        }
        System.out.println("running: " + label(page, "lblprogress") + " " + label(page, "lblinstorevalue")
            + ", lc_importtest1 records in the store: " + saved());
    }

    /** Waits until the task record has its end time (the import ended, no page following it). */
    public static void awaitTaskEnd(String taskId) throws InterruptedException {
        // Same 300 s cap; it returns silently if etime never appears.
        for (int i = 0; i < 600 && MemoryStore.load("hies_taskinfo", Long.valueOf(taskId)).get("etime") == null; i++) {
            Thread.sleep(500);
        }
    }

    /**
     * Records of lc_importtest1 saved so far.
     */
    static int saved() {
        return MemoryStore.rows("lc_importtest1").size();
    }

    static String label(FormView page, String key) {
        // Throws ClassCastException if the control under key is not a Label.
        return ((Label) page.getControl(key)).getText();
    }

    static void printActions(FormView page, String... names) {
        // Actions are walked in the page's order, so output keeps that order whatever the order of
        // names.
        for (Map<String, Object> action : page.getActions()) {
            for (String name : names) {
                if (name.equals(action.get("action"))) {
                    System.out.println("page " + name + ": " + action.get("value"));
                }
            }
        }
    }

    /** The task record: how it stands and its figures. */
    static void printTask() {
        // Prints every task record in the store, not just the last one started.
        for (DynamicObject task : MemoryStore.rows("hies_taskinfo")) {
            StringBuilder text = new StringBuilder("task " + task.get("id") + ":");
            for (String field : new String[] {"schedulestatus", "status", "result", "totalamount", "sucamount",
                "failamount", "progress", "inttime"}) {
                text.append(" ").append(field).append("=").append(task.get(field));
            }
            System.out.println(text);
        }
    }
}
