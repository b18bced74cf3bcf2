/*
 * Stand-in for the host platform: the list control of a list page. It shows the rows its page queried,
 * keeps the rows the user picked, and refreshes through its page.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final ListModel listModel = new ListModel();

    private ListFilterParameter queryFilterParameter = new ListFilterParameter();

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private List<IListColumn> columns;

    private final List<DynamicObject> rows = new ArrayList<>();

    private final List<Map<String, Object>> shownRows = new ArrayList<>();

    public ListModel getListModel() {
        return listModel;
    }

    /**
     * The filters the user set in the list's filter panel (none in the stand-in); the plug-ins' setFilter filters and
     * the show parameter's list filters are added to each query only.
     */
    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    /** The user picks rows by the primary keys of their records (one row in a single-select list). */
    public void selectRows(Object... pks) {
        if (pks.length > 1 && getView().getFormShowParameter() instanceof ListShowParameter
                && !((ListShowParameter) getView().getFormShowParameter()).isMultiSelect()) {
            throw new IllegalArgumentException("List " + getKey() + " takes one row at a time");
        }
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Object pk : pks) {
            picked.add(new ListSelectedRow(pk));
        }
        putSelectedRows(picked);
    }

    /** Queries the rows again with the page's current filters. */
    public void refresh() {
        ((ListView) getView()).loadData();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<IListColumn> columns) {
        this.columns = columns;
    }

    /** The records of the rows shown. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The rows as shown: column key -> shown value (for an operation column, its visible action links). */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }
}
