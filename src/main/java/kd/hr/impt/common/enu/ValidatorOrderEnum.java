/*
 * Codes that place a custom validator relative to the strategy's validators, numbered 1 to 5 in
 * declaration order.
 */
package kd.hr.impt.common.enu;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "校验器执行顺序")
public enum ValidatorOrderEnum {
    /**
     * 在策略之前
     */
    BEFORE(1),
    /**
     * 替换掉策略
     */
    REPLACE(2),
    /**
     * 不执行策略
     */
    IGNORE(3),
    /**
     * 默认：按策略顺序执行校验器
     */
    DEFAULT(4),
    /**
     * 在策略之后
     */
    AFTER(5);
    private int order;
    ValidatorOrderEnum(int order){
        this.order = order;
    }

    public int getOrder(){
        return order;
    }
}
