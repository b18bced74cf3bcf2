/*
 * Reads an excel file with EasyExcel one sheet at a time, in the order of the import context's
 * effective sheet names. Every row goes to a single ExcelReadListener bound to the parser.
 */
package kd.hr.impt.core.parse;

import com.alibaba.excel.EasyExcel;

import java.io.File;

/**
 * 使用EasyExcel按有效sheet的顺序解析excel，首个有效sheet最先读取
 */
public class EasyExcelReader {

    private Parser parser;

    public EasyExcelReader(Parser parser) {
        this.parser = parser;
    }

    public void read(File file) {
        ExcelReadListener listener = new ExcelReadListener(parser);
        // 表头一行，保留空行：空行是数据体的分隔
        try (com.alibaba.excel.ExcelReader excelReader =
            EasyExcel.read(file, listener).headRowNumber(1).ignoreEmptyRow(false).build()) {
            // Sheets not in the effective list are never read. The try closes the reader after the
            // last sheet.
            for (String sheetName : parser.getImportStart().getImportContext().getEffectSheetNames()) {
                excelReader.read(EasyExcel.readSheet(sheetName).build());
            }
        }
    }
}
