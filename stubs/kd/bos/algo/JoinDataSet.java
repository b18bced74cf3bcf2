/*
 * Stand-in for the host platform: a join of two in-memory row sets being set up: on(leftField, rightField),
 * select(left columns, right columns) where a column is "name" or "name alias", then finish(). A full join keeps
 * every left row (with each matching right row, or with empty right columns) in left order, then the right rows
 * that matched nothing, with empty left columns. Values match when they are not null and read the same.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields.clone();
        this.rightSelect = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftIndexes = indexes(leftMeta, leftSelect);
        int[] rightIndexes = indexes(rightMeta, rightSelect);
        String[] names = new String[leftIndexes.length + rightIndexes.length];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < leftIndexes.length; i++) {
            names[i] = alias(leftSelect[i]);
            types[i] = leftMeta.getDataTypes()[leftIndexes[i]];
        }
        for (int i = 0; i < rightIndexes.length; i++) {
            names[leftIndexes.length + i] = alias(rightSelect[i]);
            types[leftIndexes.length + i] = rightMeta.getDataTypes()[rightIndexes[i]];
        }
        RowMeta meta = new RowMeta(names, types);

        int leftKey = index(leftMeta, leftField);
        int rightKey = index(rightMeta, rightField);
        List<Row> leftRows = left.remaining();
        List<Row> rightRows = right.remaining();
        boolean[] rightMatched = new boolean[rightRows.size()];
        List<Row> rows = new ArrayList<>();
        for (Row leftRow : leftRows) {
            Object key = leftRow.values()[leftKey];
            boolean matched = false;
            for (int r = 0; r < rightRows.size(); r++) {
                Object rightValue = rightRows.get(r).values()[rightKey];
                if (key != null && rightValue != null && key.toString().equals(rightValue.toString())) {
                    rows.add(new Row(meta, combine(leftRow, leftIndexes, rightRows.get(r), rightIndexes)));
                    rightMatched[r] = true;
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(new Row(meta, combine(leftRow, leftIndexes, null, rightIndexes)));
            }
        }
        for (int r = 0; r < rightRows.size(); r++) {
            if (!rightMatched[r]) {
                rows.add(new Row(meta, combine(null, leftIndexes, rightRows.get(r), rightIndexes)));
            }
        }
        return new DataSet(meta, rows);
    }

    private static Object[] combine(Row leftRow, int[] leftIndexes, Row rightRow, int[] rightIndexes) {
        Object[] values = new Object[leftIndexes.length + rightIndexes.length];
        for (int i = 0; i < leftIndexes.length; i++) {
            values[i] = leftRow == null ? null : leftRow.values()[leftIndexes[i]];
        }
        for (int i = 0; i < rightIndexes.length; i++) {
            values[leftIndexes.length + i] = rightRow == null ? null : rightRow.values()[rightIndexes[i]];
        }
        return values;
    }

    private static int[] indexes(RowMeta meta, String[] select) {
        int[] indexes = new int[select.length];
        for (int i = 0; i < select.length; i++) {
            indexes[i] = index(meta, select[i].trim().split("\\s+")[0]);
        }
        return indexes;
    }

    private static int index(RowMeta meta, String field) {
        int index = meta.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in the data set");
        }
        return index;
    }

    /** "name" -> name, "name alias" / "name as alias" -> alias. */
    private static String alias(String column) {
        String[] words = column.trim().split("\\s+");
        return words[words.length - 1];
    }
}
