/* Stand-in for the host platform: hands import plug-ins new cell styles of the template workbook being written. */
package kd.hr.hies.business.excel;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class SheetStyle {

    private final SXSSFWorkbook workbook;

    public SheetStyle(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /** A new style of the workbook, for the cells a plug-in writes into the template. */
    public CellStyle createCellStyle() {
        return workbook.createCellStyle();
    }
}
