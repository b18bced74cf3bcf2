/*
 * Loads template configuration records of hies_diaetplconf, either one by primary key or all that
 * match a template number. When the number matches nothing, it falls back to the enabled
 * full-source configurations whose entity equals that number.
 */
package kd.hr.impt.business.templateConf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 模板获取
 */
public class TemplateConfService {

    public static DynamicObject load(Object pkid){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        return helper.loadSingle(pkid);
    }

    public static DynamicObject[] getTplByNumber(String number) {
        DynamicObject[] dys = new HRBaseServiceHelper("hies_diaetplconf")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("number", "=", number)});
        // 当通过模板找不到配置记录时,通过实体寻找对应的全量模板
        if (ObjectUtils.isEmpty(dys)) {
            dys = getFullTplByNumber(number);
        }
        return dys;
    }

    private static DynamicObject[] getFullTplByNumber(String number) {
        // Here the number is matched against the entity field. So getTplByNumber("X") with no
        // template numbered X returns the enabled full-source configs of entity X, which may be
        // none.
        QFilter filter = new QFilter("source", "=", "full");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("entity", "=", number));
        return new HRBaseServiceHelper("hies_diaetplconf")
                .loadDynamicObjectArray(new QFilter[]{filter});
    }
}
