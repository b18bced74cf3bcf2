/*
 * Carries what import plugins receive just before an import template is checked: the extra entity
 * fields the check needs, the fields to leave out of the template check, and an error message. All
 * three fields start null. They are only read and replaced through their getters and setters, so a
 * plugin works on whatever map instances the caller set and can swap them for its own.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * @description  模板校验前事件参数
 */
@SdkPublic(scriptName = "模板校验前事件参数")
public class BeforeTemplateValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 6657821295953579098L;

    /*
     *  模板校验需要的实体字段, 除了基础表格字段之外的字段。 fields 是不含表格指定字段的
     */
    private Map<String , Collection<String>> entityFields;

    /*
     * 模板校验返回的错误信息
     */
    private String errorMsg;


    /**
     * 在模板校验时忽略校验的字段，不校验该字段在导入模板中是否存在
     * 一般用于模板中没有、但需要通过公式计算生成的字段。如：组织形态关联的组织id 等
     */
    private Map<String, List<String>> ignoreValidateMap;


    /**
     * Passes only the extension parameter string up, so getContext() returns null for these
     * arguments.
     */
    public BeforeTemplateValidateEventArgs(String extParams) {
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

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
