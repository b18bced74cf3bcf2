/*
 * Operation plugin that lets the operation run with no validators.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class ComposeInstoreOp extends HRDataBaseOp {
    

    /**
     * 清除所有校验器
     *
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Clearing the list removes any validators already registered, so none run for this
        // operation.
        e.getValidators().clear();
    }

    /**
     * 开启事务
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取单据对象
        e.getDataEntities();



    }

}
