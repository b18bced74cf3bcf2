/*
 * Carries the parameters used before the template selection list page opens: that page's form id,
 * the form id of the entity holding the button, and query filters. The QFilter list is skipped by
 * both Jackson and fastjson serialization, so it is lost in a JSON round trip, while the string
 * list is serialized.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 打开模板下载列表页面前事件参数
 */
@SdkPublic(scriptName = "打开模板下载列表页面前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 6443298767843295738L;

    /** 表单的ID  **/
    private String formId;

    /** 按钮所在实体的formId **/
    private String billFormId;

    /**
     * These annotations exclude the list from JSON output, one for Jackson and one for fastjson.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private List<QFilter> qFilterList;

    private List<String> qFilterListStr;

    public BeforeShowTemplateSelectListEventArgs(String extParams) {
        super(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    /**
     * Readable from outside only; the matching setter is private.
     */
    public List<String> getqFilterListStr() {
        return qFilterListStr;
    }

    private void setqFilterListStr(List<String> qFilterListStr) {
        this.qFilterListStr = qFilterListStr;
    }
}
