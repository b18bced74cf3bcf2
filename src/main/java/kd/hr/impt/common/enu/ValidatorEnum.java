/*
 * Lists the built-in import validator kinds. Each kind pairs a sequence number with the fully
 * qualified class name of its implementation, and the numbers run 1 to 8 in declaration order.
 */
package kd.hr.impt.common.enu;

import kd.hr.impt.core.validate.ControlledBDPermValidator;
import kd.hr.impt.core.validate.DataRulePermValidator;
import kd.hr.impt.core.validate.ExistsValidator;
import kd.hr.impt.core.validate.FieldControlValidator;
import kd.hr.impt.core.validate.FillInLegalValidator;
import kd.hr.impt.core.validate.FormatValidator;
import kd.hr.impt.core.validate.MustFillInValidator;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "校验器类型")
public enum ValidatorEnum {
    /**
     * 非空校验器
     */
    MUST_FILL_IN_VALIDATOR(1, MustFillInValidator.class.getName()),
    FORMAT_VALIDATOR(2, FormatValidator.class.getName()),
    /**
     * 在库校验
     */
    @SdkInternal
    EXISTS_VALIDATOR(3, ExistsValidator.class.getName()),
    FILL_IN_LEGAL_VALIDATOR(4, FillInLegalValidator.class.getName()),
    DATA_RULE_PERM_VALIDATOR(5, DataRulePermValidator.class.getName()),
    CONTROLLED_BD_PERM_VALIDATOR(6, ControlledBDPermValidator.class.getName()),
    FIELD_CONTROL_PERM_VALIDATOR(7, FieldControlValidator.class.getName()),
    /**
     * The only constant with no implementation class: its class name is the empty string, so code
     * that resolves a class from getClassName has to handle this case on its own.
     */
    CUSTOM_VALIDATOR(8, "");
    private int order;
    private String className;
    @SdkInternal
    ValidatorEnum(int order, String className) {
        this.order = order;
        this.className = className;
    }
    @SdkInternal
    public int getOrder(){
        return order;
    }
    @SdkInternal
    public String getClassName(){
        return className;
    }
}
