/*
 * Stand-in for the host platform: an in-memory row set. Reading it (hasNext / next / iterator) moves one cursor
 * forward, so rows are read once; copy, filter, orderBy, union and fullJoin read the rows not yet read without
 * moving the cursor and give a new row set. close drops the rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class DataSet {

    private final RowMeta rowMeta;
    private List<Row> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    List<Row> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    public DataSet copy() {
        return new DataSet(rowMeta, remaining());
    }

    /** The rows that satisfy the expression, written as QFilter.toString writes it (e.g. "seq = 3 AND id in (1,2)"). */
    public DataSet filter(String expression) {
        QFilter filter = FilterParser.parse(expression);
        List<Row> result = new ArrayList<>();
        for (Row row : remaining()) {
            if (StoreQuery.matches(filter, field -> {
                int index = rowMeta.indexOf(field);
                if (index < 0) {
                    throw new IllegalArgumentException("no field " + field + " in the data set");
                }
                List<Object> values = new ArrayList<>(1);
                values.add(row.values()[index]);
                return values;
            })) {
                result.add(row);
            }
        }
        return new DataSet(rowMeta, result);
    }

    /** The rows sorted by the fields, each "name" or "name asc" / "name desc". */
    public DataSet orderBy(String[] fields) {
        List<Row> result = remaining();
        StoreQuery.sort(result, String.join(",", fields), row -> field -> {
            int index = rowMeta.indexOf(field);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + field + " in the data set");
            }
            return row.values()[index];
        });
        return new DataSet(rowMeta, result);
    }

    /** The rows of this set followed by those of the other (same columns in the same order). */
    public DataSet union(DataSet other) {
        List<Row> result = remaining();
        for (Row row : other.remaining()) {
            result.add(new Row(rowMeta, row.values()));
        }
        return new DataSet(rowMeta, result);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    public void close() {
        rows = new ArrayList<>();
        cursor = 0;
    }
}
