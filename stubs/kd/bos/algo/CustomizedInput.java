/* Stand-in for the host platform: an Input written by the caller: its columns and an iterator over its rows. */
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    RowMeta getRowMeta();

    Iterator<Object[]> createIterator();

    void close();
}
