/* Stand-in for the host platform: the base of a report page plug-in; it may change the query before it runs. */
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
