/* Stand-in for the host platform: finds import templates in the store entity hies_diaetplconf. */
package kd.hr.hies.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateServiceHelper {

    /**
     * The enabled "full" template (all fields) of an entity and template type; when uniqueVal is given, the one whose
     * main-entity unique key is that value. Null when there is none.
     */
    public static DynamicObject getFullTemplate(String entityNumber, String uniqueVal, String tmpltype) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("source", "=", "full"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("entity", "=", entityNumber));
        filters.add(new QFilter("tmpltype", "=", tmpltype));
        if (StringUtils.isNotBlank(uniqueVal)) {
            filters.add(new QFilter("mainentityuniqueval", "=", uniqueVal));
        }
        return BusinessDataServiceHelper.loadSingle("hies_diaetplconf", filters.toArray(new QFilter[0]));
    }
}
