/*
 * Supplies the two-row data set behind the field-style preview report. createIterator builds a
 * header row of field names and a content row of field contents, each starting with a localized
 * label in the first column. getRowMeta names the columns "header" followed by the field keys, all
 * typed as strings. Both methods need fieldMap and fieldList to have the same length and the same
 * seq order.
 */
package kd.hr.impt.formplugin.fieldstyle;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

class MyInput implements CustomizedInput {
    private static final long serialVersionUID = -8724749065450287224L;
    /**
     * 表头信息
     */
    private final Map.Entry<String, String>[] fieldMap;
    private final String[] fieldList;

    public MyInput(Map.Entry<String, String>[] fieldMap, String[] fieldList) {
        super();
        this.fieldMap = fieldMap;
        this.fieldList = fieldList;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        int length = fieldMap.length;
        // One extra slot holds the label; with 3 fields each row has 4 values, and index 0 is the
        // label.
        String[] headerRowData = new String[length + 1];
        String[] contentRowData = new String[length + 1];
        for (int i = 0; i < length; i++) {
            headerRowData[i + 1] = fieldMap[i].getKey();
            contentRowData[i + 1] = fieldMap[i].getValue();
        }
        headerRowData[0] = ResManager.loadKDString("表头", "FieldStyleReportListDataPlugin_0", "hrmp-hies-import", new Object[0]);
        contentRowData[0] = ResManager.loadKDString("内容", "FieldStyleReportListDataPlugin_1", "hrmp-hies-import", new Object[0]);
        List<Object[]> list = new LinkedList<>();
        list.add(headerRowData);
        list.add(contentRowData);

        return list.iterator();
    }

    /**
     * The rows are held in memory, so there is nothing to release.
     */
    @Override
    public void close() {

    }

    @Override
    public RowMeta getRowMeta() {
        // 首列为表头列，其后为各字段
        int length = fieldList.length;
        String[] fields = new String[length + 1];
        System.arraycopy(fieldList, 0, fields, 1, length);
        // "header" matches the field key of the frozen first column built in getColumns.
        fields[0] = "header";
        DataType[] dataTypes = new DataType[length + 1];
        for (int i = 0; i < length + 1; i++) {
            dataTypes[i] = DataType.StringType;
        }
        return new RowMeta(fields, dataTypes);
    }
}
