/* Stand-in for the host platform: holds a row of an in-memory DataSet, read by column name or index. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(String field) {
        return values[index(field)];
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    private int index(String field) {
        int index = meta.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(meta.getFieldNames()));
        }
        return index;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
