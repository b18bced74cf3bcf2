/* Stand-in for the host platform: collects rows (Object arrays in the columns' order) into an in-memory DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        if (values.length != rowMeta.getFieldNames().length) {
            throw new IllegalArgumentException("row has " + values.length + " values, the data set has "
                    + rowMeta.getFieldNames().length + " columns");
        }
        rows.add(new Row(rowMeta, values));
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
