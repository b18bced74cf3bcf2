/*
 * Base for import validators that check a list of bill data and record the results in an import
 * log. Each subclass supplies its role, which decides its place in the ordering.
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 校验器基类
 */
@SdkPublic(scriptName = "校验器基类")
public abstract class AbstractValidateHandler {

    public ValidatorOrderEnum getValidatorOrderEnum() {
        // Delegates to the subclass on every call, so the order value comes entirely from
        // setValidatorRole.
        return setValidatorRole();
    }

    /**
     * 设置校验器角色
     *
     * @return 校验器角色
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    /**
     * 校验引入数据
     */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);

}
