/*
 * Stand-in for the host platform: the runtime of a report page. Its query (on opening, after the bind
 * events, and on every refresh) lets the report plug-ins change the query parameter (beforeQuery), then
 * asks the report's data plug-in (metadata "dataPlugin") for the rows and columns and shows them in the
 * page's report list.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {

    private ReportQueryParam queryParam = new ReportQueryParam();

    private boolean queried;

    public ReportView(String pageId, FormShowParameter parameter, FormMetadata metadata, FormView parent) {
        super(pageId, parameter, metadata, parent);
    }

    /** The parameter of the last query. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    protected void afterBindData() {
        if (!queried) {
            query();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        query();
    }

    private void query() {
        ReportQueryParam param = new ReportQueryParam();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        AbstractReportListDataPlugin dataPlugin = createInstance(getMetadata().getDataPlugin(),
                AbstractReportListDataPlugin.class);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<AbstractReportColumn> columns;
        try {
            DataSet dataSet = dataPlugin.query(param, null);
            String[] names = dataSet.getRowMeta().getFieldNames();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> values = new LinkedHashMap<>();
                for (String name : names) {
                    values.put(name, row.get(name));
                }
                rows.add(values);
            }
            dataSet.close();
            columns = dataPlugin.getColumns(new ArrayList<>());
        } catch (Throwable e) {
            throw new IllegalStateException("The query of report " + getMetadata().getNumber() + " failed", e);
        }
        queryParam = param;
        queried = true;
        ReportList list = findReportList(((Container) getRootControl()).getItems());
        if (list != null) {
            list.setData(columns, rows);
        }
    }

    private static ReportList findReportList(List<Control> items) {
        for (Control control : items) {
            if (control instanceof ReportList) {
                return (ReportList) control;
            }
            if (control instanceof Container) {
                ReportList found = findReportList(((Container) control).getItems());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
