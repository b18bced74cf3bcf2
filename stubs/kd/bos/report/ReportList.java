/*
 * Stand-in for the host platform: the grid of a report page: the columns and rows of its last query. A
 * cell click focuses the cell and tells the cell click listeners.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class ReportList extends AbstractGrid {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    private List<AbstractReportColumn> columns = new ArrayList<>();

    private List<Map<String, Object>> rows = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /** Shows the result of a query. */
    public void setData(List<AbstractReportColumn> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** The user clicks a cell (row counts from 1). */
    public void cellClick(String fieldKey, int row) {
        getEntryState().setFocusField(fieldKey);
        getEntryState().setFocusRow(row);
        CellClickEvent evt = new CellClickEvent(this, fieldKey);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(evt);
        }
    }
}
