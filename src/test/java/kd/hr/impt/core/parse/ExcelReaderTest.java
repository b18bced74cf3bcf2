/*
 * Tests ExcelReader on workbooks written with POI into a temporary folder, passing a null
 * ImportStart so no effective sheet names are set. The first test checks that all sheet names are
 * reported in workbook order. It also checks that a 908 error from handleRow ends only its sheet
 * while later sheets are still read. The second test checks that numeric cells come back as the
 * text their number format shows. It covers a built-in format with no format string, an accounting
 * format, and a date format with literal characters.
 */
package kd.hr.impt.core.parse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEverySheetInOrderAndA908StopEndsOnlyItsSheet() throws Exception {
        File file = folder.newFile("book.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            fill(wb.createSheet("first"), "a", 3);
            fill(wb.createSheet("stopped"), "b", 4);
            fill(wb.createSheet("last"), "c", 2);
            wb.write(out);
        }
        Map<String, List<String>> rows = new LinkedHashMap<>();
        SheetHandler handler = new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                // Throwing at row 2 of stopped leaves only rows 0 and 1 recorded. Row 3 of that
                // sheet is never handled.
                if ("stopped".equals(getCurrentSheetName()) && row.getRowNum() == 2) {
                    throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
                }
                // Row numbers start at 0 and cells arrive as text, so fill's row 1 reads as
                // "1:a1,2.5" for the first sheet.
                rows.computeIfAbsent(getCurrentSheetName(), k -> new ArrayList<>())
                    .add(row.getRowNum() + ":" + row.get(0) + "," + row.get(1));
            }
        };

        new ExcelReader(null).read(file, handler);

        assertEquals(java.util.Arrays.asList("first", "stopped", "last"), handler.getAllSheetNames());
        assertEquals("[0:a0,1.5, 1:a1,2.5, 2:a2,3.5]", rows.get("first").toString());
        assertEquals("[0:b0,1.5, 1:b1,2.5]", rows.get("stopped").toString());
        // The last sheet is read in full after the stop in the sheet before it.
        assertEquals("[0:c0,1.5, 1:c1,2.5]", rows.get("last").toString());
    }

    @Test
    public void numberFormatsAreReadAsTheCellShowsThem() throws Exception {
        File file = folder.newFile("formats.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFRow row = wb.createSheet("s").createRow(0);
            // a locale built-in number format the file does not define: its format string is null
            cell(row, 0, 5, wb, null).getCellStyle().setDataFormat((short) 57);
            // The accounting format is expected to read as "1,234.50", without its padding.
            cell(row, 1, 1234.5, wb, "_ * #,##0.00_ ;_ * \\-#,##0.00_ ;_ * \"-\"??_ ;_ @_ ");
            cell(row, 2, DateUtil.getExcelDate(LocalDateTime.of(2024, 1, 15, 9, 30)), wb,
                "yyyy\"年\"MM\"月\"dd\"日\" HH\"时\"mm\"分\"");
            wb.write(out);
        }
        List<String> values = new ArrayList<>();
        new ExcelReader(null).read(file, new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                values.add(row.get(0) + "|" + row.get(1) + "|" + row.get(2));
            }
        });

        // All three values share one row, so exactly one line is expected.
        assertEquals("[5|1,234.50|2024年01月15日 09时30分]", values.toString());
    }

    /**
     * Each cell gets its own style, so a format set on one cell never changes another. A null
     * format keeps the new style's default format index.
     */
    private static XSSFCell cell(XSSFRow row, int col, double value, XSSFWorkbook wb, String format) {
        XSSFCellStyle style = wb.createCellStyle();
        if (format != null) {
            style.setDataFormat(wb.createDataFormat().getFormat(format));
        }
        XSSFCell cell = row.createCell(col);
        cell.setCellValue(value);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Column 0 holds the prefix and index as text, and column 1 holds the index plus 1.5. For
     * example, row 0 of prefix a gives "a0" and 1.5.
     */
    private static void fill(XSSFSheet sheet, String prefix, int count) {
        for (int i = 0; i < count; i++) {
            sheet.createRow(i).createCell(0).setCellValue(prefix + i);
            sheet.getRow(i).createCell(1).setCellValue(i + 1.5);
        }
    }
}
