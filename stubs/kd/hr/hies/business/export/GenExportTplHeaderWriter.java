/*
 * Stand-in for the host platform: writes the header rows of an export template sheet. They have the layout of an
 * import template (see GenImportTplHeaderWriter), so a file exported by the template can be read back, but no list
 * validations: an export template fills the cells itself.
 */
package kd.hr.hies.business.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class GenExportTplHeaderWriter {

    private GenExportTplHeaderWriter() {
    }

    /**
     * Writes the header of one entity block (with its entries) from column headerTotalOffset on, records where each
     * column went in dataWriterFormat, and returns the column after the block's last column.
     *
     * @param templateData the template, whose number goes into the first row of the main sheet; may be null
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
            ExportHeaderWriterFormat format, int headerTotalOffset, DynamicObject templateData,
            ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        return GenImportTplHeaderWriter.writeHeader(wb, sheet, null, styles, format, headerTotalOffset, templateData,
                dataWriterFormat, existMergeCol);
    }
}
