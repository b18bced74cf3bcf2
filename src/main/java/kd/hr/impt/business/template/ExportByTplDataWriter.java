/*
 * Writes prepared cell maps into a streaming POI sheet, one sheet row per list element, starting
 * just below a given row. Each cell map gives the cell's text, style, target column and a number
 * flag. A number cell falls back to text when parsing fails. Each row is removed from the list
 * once written, so the list is used up as it goes.
 */
package kd.hr.impt.business.template;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 导出数据写入器
 */

public class ExportByTplDataWriter {

    private final static Log log = LogFactory.getLog(ExportByTplDataWriter.class);

    private final SXSSFSheet sheet;
    private final List<Map<Integer,Map<String,Object>>> dataRows;

    public ExportByTplDataWriter(SXSSFSheet sheet,List<Map<Integer,Map<String,Object>>> dataRows){
        this.sheet = sheet;
        this.dataRows = dataRows;
    }

    /**
     * Returns the index of the last row written. With rowNo 3 and two rows, the data lands in rows
     * 4 and 5 and 5 is returned. An empty list returns rowNo unchanged.
     */
    public int write(int rowNo) {
        int rn = rowNo;
        Iterator<Map<Integer, Map<String, Object>>> iterator = this.dataRows.iterator();
        while (iterator.hasNext()) {
            Map<Integer, Map<String, Object>> row = iterator.next();
            SXSSFRow dataRow = getRow(this.sheet,++rn);
            // The outer map key is not used to place the cell; the column comes from each cell
            // map's col entry.
            for(Map.Entry<Integer, Map<String, Object>> next : row.entrySet()){
                Map<String, Object> map = next.getValue();
                if (dataRow != null) {
                    String val = (String)map.get("val");
                    CellStyle style = (CellStyle) map.get("style");
                    SXSSFCell cell = createCell(dataRow, (Integer)map.get("col"), style);
                    // 格式化数字, 如果格式错误则自动使用String模式
                    if (StringUtils.isNotBlank(val) && "Y".equals(map.get("isNumber"))) {
                        try {
                            // For example "12.50" is written as the number 12.5. "1,000" throws,
                            // is logged, and is then written as text.
                            cell.setCellValue((new BigDecimal(val)).doubleValue());
                        } catch (Exception ex) {
                            log.warn("tran BigDecimal fail", ex);
                            cell.setCellValue(val);
                        }
                    } else {
                        cell.setCellValue(val);
                    }
                }
            }
            iterator.remove();
        }
        return rn;
    }

    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }
    /**
     * Reuses an existing row or creates it. Any exception is logged and gives null, in which case
     * write skips that row's cells but still counts the row.
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        try {
            SXSSFRow row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            return row;
        }catch (Exception e){
            log.error(e);
        }
        return null;
    }
}
