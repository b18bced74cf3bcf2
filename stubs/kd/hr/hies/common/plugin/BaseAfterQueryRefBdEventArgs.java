/* Stand-in for the host platform: arguments of the event fired after referenced base data were queried; holds the rows. */
package kd.hr.hies.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseAfterQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private String baseDataName;

    private DynamicObject[] datas;

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams);
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
