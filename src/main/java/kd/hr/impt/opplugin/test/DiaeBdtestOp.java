/*
 * Operation plugin that adds a DiaeBdtestOpValidator to the validators for each run of the
 * operation, and reads the field keys and data entities in its other hooks.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class DiaeBdtestOp extends HRDataBaseOp {


    public DiaeBdtestOp() {

    }


    /**
     * 定制属性
     *
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys();
    }

    /**
     * 注册校验器
     *
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adding rather than clearing keeps validators that were already registered, unlike
        // ComposeInstoreOp.
        e.getValidators().add(new DiaeBdtestOpValidator());

    }

    /**
     * 开启事务
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取单据对象
        e.getDataEntities();



    }

}
