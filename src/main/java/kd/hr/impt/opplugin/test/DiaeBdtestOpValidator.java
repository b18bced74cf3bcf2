/*
 * Validator registered by DiaeBdtestOp; it steps through the operation's extended data entities by
 * index.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class DiaeBdtestOpValidator extends HRDataBaseValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();

        for (int i = 0; i < dataEntityArr.length; i++) {


        }
    }

}
