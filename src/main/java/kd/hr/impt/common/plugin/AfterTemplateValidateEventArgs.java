/*
 * Holds the outcome of template validation for plugins: a map from each entity to its field names,
 * and an error message. Both start null and have only plain getters and setters.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * @Description: 模板校验后的事件参数
 */
@SdkPublic(scriptName = "模板校验后事件参数")
public class AfterTemplateValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -273743483493158950L;

    /** 实体及其字段 */
    private Map<String, Collection<String>> entityFields;

    /**
     * Stays null until setErrorMsg is called.
     */
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams) {
        super(extParams);
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(Map<String, Collection<String>> entityFields) {
        this.entityFields = entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
