/*
 * Thin subclass of BaseAfterQueryRefBdEventArgs for referenced base-data lookups. It passes the
 * extension parameters, base-data name and queried DynamicObject array unchanged to the parent
 * constructor.
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/**
 * F7基础资料查询时后事件参数
 *
 */
@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = -9188081059653217616L;

    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }
}
