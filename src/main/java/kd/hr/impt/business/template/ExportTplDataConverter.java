/*
 * Turns each DynamicObject of the parameter into one row for the template data writer: a map from
 * column number to a cell holding the text value, the column and a Y/N number flag. convert goes
 * through the writer format's fields for every object and asks getValue for each field's value.
 * Fields without a value are skipped, so their columns are absent from the row. Each row's
 * position in rows is recorded with the object's primary key in rowDataPkIds. When parent data is
 * to be filled, the parent cells are put into the row first.
 */
package kd.hr.impt.business.template;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 把数据转换为模板数据写入器(ExportByTplDataWriter)的行：一个对象一行，列号 -> 单元格
 */
public class ExportTplDataConverter {

    /**
     * @param para 待转换的数据及其写入格式
     * @param rows 转换后的行
     * @param rowDataPkIds 行号 -> 该行数据的主键
     * @param parentRowData 需要填充父实体数据时，每行带上的父实体单元格
     */
    public static void convert(ExportTplDataConvertParam para, List<Map<Integer, Map<String, Object>>> rows,
        Map<Integer, Map<String, Object>> rowDataPkIds, Map<Integer, Map<String, Object>> parentRowData) {
        Map<String, Map<String, Object>> fields = para.getDataWriterFormat().getFields();
        for (DynamicObject data : para.getDatas()) {
            Map<Integer, Map<String, Object>> row = Maps.newHashMapWithExpectedSize(fields.size());
            // Parent cells go in before the fields, so a field with the same column number
            // overwrites the parent cell.
            if (para.isFillParentDta() && parentRowData != null) {
                row.putAll(parentRowData);
            }
            for (Map.Entry<String, Map<String, Object>> field : fields.entrySet()) {
                Object value = getValue(data, field.getKey(), field.getValue());
                if (value == null) {
                    continue;
                }
                // ColumnSeq must hold an Integer, or this cast throws.
                Integer col = (Integer) field.getValue().get("ColumnSeq");
                Map<String, Object> cell = Maps.newHashMapWithExpectedSize(4);
                // Every value is stored as text; the isNumber flag is what tells the writer a cell
                // is numeric.
                cell.put("val", String.valueOf(value));
                cell.put("col", col);
                cell.put("isNumber", isNumber(field.getValue()) ? "Y" : "N");
                row.put(col, cell);
            }
            Map<String, Object> pkId = Maps.newHashMapWithExpectedSize(1);
            pkId.put("pkId", data.getPkValue());
            // rows.size() read before the add is the index this row gets, so when rows starts
            // empty the first object's key is 0, the next 1, and so on. This keeps the pk map
            // aligned with rows.
            rowDataPkIds.put(rows.size(), pkId);
            rows.add(row);
        }
    }

    /**
     * 字段值，基础资料字段取引用属性(如dept.number)；只有字段名的基础资料列按“编码##名称”填写
     */
    private static Object getValue(DynamicObject data, String fieldKey, Map<String, Object> field) {
        // Only the first segment of a path such as dept.number is checked. If dept is missing or
        // null, the field yields null instead of reading the nested property.
        String[] keys = fieldKey.split("\\.");
        if (!data.containsProperty(keys[0]) || data.get(keys[0]) == null) {
            return null;
        }
        Object value = data.get(fieldKey);
        // A DynamicObject value is a base-data object read by field name alone. With number D01
        // and name HR it gives "D01##HR" when imptattr is number_name, and "D01" otherwise.
        if (value instanceof DynamicObject) {
            DynamicObject bd = (DynamicObject) value;
            return "number_name".equalsIgnoreCase((String) field.get("imptattr"))
                ? bd.getString("number") + "##" + bd.getString("name") : bd.getString("number");
        }
        return value;
    }

    /**
     * Only the decimal input type marks a cell as a number.
     */
    private static boolean isNumber(Map<String, Object> field) {
        return "decimal".equals(field.get("InputType"));
    }
}
