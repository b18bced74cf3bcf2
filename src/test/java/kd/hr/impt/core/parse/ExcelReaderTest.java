package kd.hr.impt.core.parse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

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
                if ("stopped".equals(getCurrentSheetName()) && row.getRowNum() == 2) {
                    throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
                }
                rows.computeIfAbsent(getCurrentSheetName(), k -> new ArrayList<>())
                    .add(row.getRowNum() + ":" + row.get(0) + "," + row.get(1));
            }
        };

        new ExcelReader(null).read(file, handler);

        assertEquals(java.util.Arrays.asList("first", "stopped", "last"), handler.getAllSheetNames());
        assertEquals("[0:a0,1.5, 1:a1,2.5, 2:a2,3.5]", rows.get("first").toString());
        assertEquals("[0:b0,1.5, 1:b1,2.5]", rows.get("stopped").toString());
        assertEquals("[0:c0,1.5, 1:c1,2.5]", rows.get("last").toString());
    }

    private static void fill(XSSFSheet sheet, String prefix, int count) {
        for (int i = 0; i < count; i++) {
            sheet.createRow(i).createCell(0).setCellValue(prefix + i);
            sheet.getRow(i).createCell(1).setCellValue(i + 1.5);
        }
    }
}
