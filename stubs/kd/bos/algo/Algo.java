/* Stand-in for the host platform: the in-memory row-set engine: makes DataSet builders and DataSets from inputs. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of the inputs one after the other, with the columns of the first input. */
    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = null;
        List<Row> rows = new ArrayList<>();
        for (Input input : inputs) {
            if (!(input instanceof CustomizedInput)) {
                throw new IllegalArgumentException(name + ": unsupported input " + input);
            }
            CustomizedInput custom = (CustomizedInput) input;
            if (meta == null) {
                meta = custom.getRowMeta();
            }
            Iterator<Object[]> it = custom.createIterator();
            while (it.hasNext()) {
                rows.add(new Row(meta, it.next()));
            }
            custom.close();
        }
        if (meta == null) {
            meta = new RowMeta(new String[0], new DataType[0]);
        }
        return new DataSet(meta, rows);
    }
}
