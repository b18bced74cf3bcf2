/*
 * Event arguments passed after entity data is queried. They pair the import data packets with the
 * loaded DynamicObject arrays.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询加载实体数据后事件参数
 */
@SdkPublic(scriptName = "查询加载实体数据后事件")
public class AfterLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -8125320133537796795L;

    /**
     * 数据包
     */
    private List<ImportBillData> billDatas;

    /**
     * 查询数据库数据
     */
    private List<DynamicObject[]> listDys;

    /**
     * Only the context is passed on; both lists stay null until set, and each element of listDys
     * is a whole array of objects.
     */
    public AfterLoadEntityEventArgs(ImportContext context) {
        super(context);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
