/*
 * Changes base-data reference lookups made outside the import itself, where isImportInvoke is
 * false. The before hook appends an extra filter and the after hook clears the result; lookups
 * from the import path pass through both hooks unchanged.
 */
package kd.hr.impt.formplugin.plugindemo;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 查询关联基础数据前后事件插件
 */
public class BeforeQueryRefBdEventPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(BeforeQueryRefBdEventPlugin.class);

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        //改写基础资料 model端基础资料查询条件
        if (!args.isImportInvoke()) {
            // The filter array is turned into a list so that one more condition can be appended
            // before it is written back as an array.
            List<QFilter> qFilters = args.arrayToList(args.getFilters());
            //增加自己的查询条件
            QFilter qFilter = new QFilter("1","<>",1);
            qFilters.add(qFilter);
            //存回filters
            args.setFilters(qFilters.toArray(new QFilter[0]));
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        //改写基础资料查询后model端显示结果集合
        if (!args.isImportInvoke()) {
            //将查询结果置为空
            args.setDatas(null);
        }
    }
}
