/* Stand-in for the host platform: limits the import templates to those the current user may apply. */
package kd.hr.hies.business;

import kd.bos.orm.query.QFilter;

public class TemplateApplyScopeServiceHelper {

    /**
     * The condition on hies_diaetplconf for the templates the current user may apply, or null for no limit. The
     * stand-in's user holds every permission, so every template applies.
     */
    public static QFilter getCurrentUserTemplate() {
        return null;
    }
}
