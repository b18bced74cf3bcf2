/*
 * Drives the start page of lc_importtest1 through choosing an import template and downloading it,
 * then reads the saved workbook back with POI to print its cells, comments, list validations and
 * styles. It also derives workbooks that do not fit the template, each from a downloaded copy, for
 * the upload check. template, datadown and badFiles each call load first and then pickTemplate,
 * which copies the template rows into the list's entity, does the clicks and returns the page
 * whose sent download save writes to disk.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.MemoryStore;

/**
 * Choose and download an import template from the start page (with or without chosen base data), and the
 * file check on upload.
 */
public class TemplateJob {

    /**
     * Example data of the template tables, loaded by load after ImportJob.INPUT.
     */
    static final String INPUT = "example/input/template.json";

    /** Start page -> "download template" -> the template list -> pick IMP_LC1 -> OK; saves and prints the workbook. */
    public static void template(String out) throws Exception {
        load();
        FormView list = pickTemplate("lc_importtest1", "IMP_LC1");
        printList(list);
        // The workbook comes from the download the list page sent after OK, not from the rows it
        // shows.
        String url = ImportJob.lastDownload(list);
        save(url, out);
        printTemplate(out);
        printStyles(out);
    }

    /** Pick IMP_LC1D (a template with a condition field) -> the base-data dialog -> pick BD01, BD03 -> OK. */
    public static void datadown(String out) throws Exception {
        load();
        FormView list = pickTemplate("lc_importtest1", "IMP_LC1D");
        // IMP_LC1D has a condition field, so OK on the list opens the base-data dialog, which is
        // the list page's newest child.
        FormView dialog = list.getChildren().get(list.getChildren().size() - 1);
        System.out.println("dialog " + dialog.getMetadata().getNumber() + " opened, fields: "
            + dialog.getCustomControlMetas());
        // The field takes the primary keys of the chosen base data, here 1001 and 1003 for BD01
        // and BD03; the download is then taken from the dialog, not the list.
        dialog.getModel().setValue("lc_importtest1_simplebd", new Object[] {1001L, 1003L});
        dialog.click("btnok");
        ImportJob.printActions(dialog);
        save(ImportJob.lastDownload(dialog), out);
        printTemplate(out);
    }

    /** Writes files that do not fit the template IMP_LC1 (each made from the downloaded template) into dir. */
    public static void badFiles(String dir) throws Exception {
        load();
        new File(dir).mkdirs();
        // Every bad file starts from a fresh read of this downloaded template, so the edits of one
        // file never carry into the next.
        String good = dir + "/template.xlsx";
        save(ImportJob.lastDownload(pickTemplate("lc_importtest1", "IMP_LC1")), good);
        // cell edits "row,column=value" (0-based) on the first sheet, then one data row
        String[][] files = {
            {"no-number", "0,0="},
            {"unknown-number", "0,0=Unknown##NO_SUCH_TPL"},
            {"other-entity", "0,0=Simple base data - new##IMP_BD1"},
            {"disabled", "0,0=Import test 1 - disabled##IMP_LC1OFF"},
            {"no-mustfill", "4,0=", "5,0="},
            {"unknown-column", "4,30=nosuchfield", "5,30=No such field"},
            {"empty", null}};
        // An entry is the output name followed by its edits. A null second element, as for empty,
        // skips both the edits and the data row, so the template is written back with no bill.
        for (String[] file : files) {
            try (InputStream in = Files.newInputStream(Paths.get(good)); XSSFWorkbook wb = new XSSFWorkbook(in)) {
                Sheet sheet = wb.getSheetAt(0);
                if (file[1] != null) {
                    for (int i = 1; i < file.length; i++) {
                        // The split is on the first = only, so a value may itself contain =. An
                        // empty value, as in 0,0=, leaves an empty text cell. For
                        // 4,30=nosuchfield, the cell at row 4, column 30 (AE5) gets nosuchfield.
                        String[] edit = file[i].split("=", 2);
                        String[] at = edit[0].split(",");
                        // Row 4 holds the field keys and row 5 their names, which is why
                        // no-mustfill blanks both header cells of column A. createCell replaces
                        // any cell already at that column.
                        Row row = sheet.getRow(Integer.parseInt(at[0]));
                        row.createCell(Integer.parseInt(at[1])).setCellValue(edit[1]);
                    }
                    // Index 6 is the first row under the two header rows. createRow replaces
                    // whatever row is there with one bill: LC900 in column A and Bad file in
                    // column B.
                    Row data = sheet.createRow(6);
                    data.createCell(1).setCellValue("Bad file");
                    data.createCell(0).setCellValue("LC900");
                }
                // The output name is the entry's first element; an existing file of that name is
                // overwritten.
                try (OutputStream out = new FileOutputStream(dir + "/" + file[0] + ".xlsx")) {
                    wb.write(out);
                }
            }
            System.out.println("written: " + dir + "/" + file[0] + ".xlsx");
        }
    }

    static void load() throws Exception {
        // The import data is loaded first, then the template data. Both must be in the store
        // before pickTemplate looks up the templates.
        ExampleStore.load(ImportJob.INPUT);
        ExampleStore.load(INPUT);
    }

    /**
     * The host's database shows the template table hies_diaetplconf through the list's bill entity
     * hies_diaetplseleenti: the stand-in store keeps a table per entity, so the list entity gets the same rows.
     */
    public static void showTemplatesInList() {
        // Each template row is copied into the row type of hies_diaetplseleenti and saved as a row
        // of that entity.
        for (DynamicObject tpl : MemoryStore.rows("hies_diaetplconf")) {
            MemoryStore.save(MemoryStore.copyOut(tpl, EntityMetadataCache.getDataEntityType("hies_diaetplseleenti")));
        }
    }

    /**
     * Opens the start page of formId, clicks "download template", picks the template's import type and the
     * template's row in the list that opens, clicks OK; returns the list page.
     */
    public static FormView pickTemplate(String formId, String tplNumber) {
        // This runs before btndowntpl opens the list, so the list's entity already holds every
        // template loaded so far.
        showTemplatesInList();
        FormView start = ImportJob.openStartPage(formId);
        start.click("btndowntpl");
        // The template list is the newest child that the click opened on the start page.
        ListView list = (ListView) start.getChildren().get(start.getChildren().size() - 1);
        DynamicObject tpl = null;
        // This is a linear scan by number over the stored templates; with duplicate numbers the
        // last row wins. tplNumber has to be stored, since the next step reads the template's
        // import type.
        for (DynamicObject row : MemoryStore.rows("hies_diaetplconf")) {
            if (tplNumber.equals(row.getString("number"))) {
                tpl = row;
            }
        }
        // The list's import type is aligned with the template's before the template's row is
        // selected. The value is written only when it differs from the current one.
        if (!tpl.getString("importtype").equals(list.getModel().getValue("importtype"))) {
            list.getModel().setValue("importtype", tpl.getString("importtype"));
        }
        // Selection is by primary key; OK then either sends the download or opens a dialog,
        // depending on the template.
        list.getBillList().selectRows(tpl.getPkValue());
        list.click("btnok");
        return list;
    }

    static void printList(FormView list) {
        System.out.println("template list: importtype=" + list.getModel().getValue("importtype") + ", radios "
            + list.getVisibility());
        for (Map<String, Object> row : ((ListView) list).getBillList().getShownRows()) {
            System.out.println("  " + row);
        }
        ImportJob.printActions(list);
    }

    static void save(String url, String out) throws Exception {
        // Opens the file service's stream for the download url and copies it byte for byte into
        // out, replacing any file there. Both streams close even if the copy fails.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             OutputStream fos = new FileOutputStream(out)) {
            IOUtils.copy(in, fos);
        }
        System.out.println("saved: " + out);
    }

    /** Prints the sheets, their rows, comments and list validations (with the values the list offers). */
    public static void printTemplate(String file) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(Paths.get(file)); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                // The hidden flag is looked up by the sheet's index in the workbook.
                boolean hidden = wb.isSheetHidden(wb.getSheetIndex(sheet));
                System.out.println("sheet " + sheet.getSheetName() + (hidden ? " (hidden)" : "") + ":");
                for (Row row : sheet) {
                    // Row numbers print 1-based, so POI row 5 prints as row 6. Only cells that
                    // exist are listed, so gaps in a row are skipped.
                    StringBuilder line = new StringBuilder("  row " + (row.getRowNum() + 1) + ":");
                    for (Cell cell : row) {
                        line.append(" ").append(cell.getAddress()).append("=").append(formatter.formatCellValue(cell));
                    }
                    System.out.println(line);
                }
                for (Map.Entry<CellAddress, ? extends Comment> comment : sheet.getCellComments().entrySet()) {
                    // Line breaks in a comment become spaces, so each comment stays on one printed
                    // line.
                    System.out.println("  comment " + comment.getKey() + ": "
                        + comment.getValue().getString().getString().replace("\n", " "));
                }
                for (DataValidation validation : sheet.getDataValidations()) {
                    List<String> ranges = new ArrayList<>();
                    for (CellRangeAddress range : validation.getRegions().getCellRangeAddresses()) {
                        ranges.add(range.formatAsString());
                    }
                    // For a list that draws from a range, formula1 is that area; listValues turns
                    // it into the texts the drop-down offers.
                    String formula = validation.getValidationConstraint().getFormula1();
                    // A validation prints as strict when it shows an error box on bad input, and
                    // as hint otherwise.
                    System.out.println("  list " + ranges + " (" + (validation.getShowErrorBox() ? "strict" : "hint")
                        + "): " + formula + " = " + listValues(wb, formula, formatter));
                }
            }
        }
    }

    /** The styles of the field-name row (row 6) of the first sheet and of the data cells below each name. */
    static void printStyles(String file) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(Paths.get(file)); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // Row index 5 is the sixth sheet row, the field names. Each name cell's own style is
            // printed next to its column's style, which stands for the data cells below.
            for (Cell cell : sheet.getRow(5)) {
                XSSFCellStyle column = (XSSFCellStyle) sheet.getColumnStyle(cell.getColumnIndex());
                System.out.println("  style " + cell.getAddress() + " (" + formatter.formatCellValue(cell) + "): "
                    + describe((XSSFCellStyle) cell.getCellStyle()) + "; data cells: " + describe(column));
            }
        }
    }

    private static String describe(XSSFCellStyle style) {
        XSSFColor font = style.getFont().getXSSFColor();
        XSSFColor fill = style.getFillForegroundColorColor();
        // A style with no explicit font or fill colour prints -. Colours print as ARGB hex text.
        return (style.getFont().getBold() ? "bold" : "not bold") + ", font " + (font == null ? "-" : font.getARGBHex())
            + ", fill " + (fill == null ? "-" : fill.getARGBHex());
    }

    private static List<String> listValues(XSSFWorkbook wb, String formula, DataFormatter formatter) {
        List<String> values = new ArrayList<>();
        // The formula is parsed as an area for the workbook's spreadsheet version, and
        // getAllReferencedCells yields each cell in it. Missing rows or cells are skipped, so an
        // area A1:A3 with no cell at A2 gives two values.
        AreaReference area = new AreaReference(formula, wb.getSpreadsheetVersion());
        for (CellReference ref : area.getAllReferencedCells()) {
            Row row = wb.getSheet(ref.getSheetName()).getRow(ref.getRow());
            Cell cell = row == null ? null : row.getCell(ref.getCol());
            if (cell != null) {
                values.add(formatter.formatCellValue(cell));
            }
        }
        return values;
    }
}
