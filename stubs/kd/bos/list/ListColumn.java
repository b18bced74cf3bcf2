/*
 * Stand-in for the host platform: a list column from the form metadata: the field it shows, or, for an
 * operation column, the operation keys of its action links.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    private final List<String> operationKeys;

    public ListColumn(String listFieldKey, List<String> operationKeys) {
        this.listFieldKey = listFieldKey;
        this.operationKeys = operationKeys == null ? null : new ArrayList<>(operationKeys);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    /** The action links of an operation column; null for a field column. */
    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
