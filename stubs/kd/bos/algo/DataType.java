/* Stand-in for the host platform: the type of a DataSet column; a named constant per kind of value. */
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType AnyType = new DataType("Any");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType LongType = new DataType("Long");
    public static final DataType StringType = new DataType("String");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
