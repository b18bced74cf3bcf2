/*
 * Carries the state given to plugins once the import start page has loaded: two identifiers for
 * the page and four boolean switches, each kept in a private field with a plain getter and setter.
 * The object is built from the extension-parameter string passed up to ImportBaseEventArgs. Every
 * field starts null or false, so a reader sees only what a setter has stored.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/**
 * 加载导入起始页后事件参数
 *
 */
@SdkPublic(scriptName = "导入引导起始页加载完成后事件参数")
public class AfterLoadStartPageEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 8418257698272259499L;
    /**
     * Form id for the created form; a plain value with no checks, so null is allowed.
     */
    private String formId;
    private String pageId;
    private boolean enableSelectModelView;
    private boolean enableSelectModelItem;
    private boolean serialModel;
    private boolean enableSMPartInstore;

    public AfterLoadStartPageEventArgs(String extParams) {
        super(extParams);
    }

    // createform formId
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    // 模板所对应的pageid
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isEnableSelectModelView() {
        return enableSelectModelView;
    }

    public void setEnableSelectModelView(boolean enableSelectModelView) {
        this.enableSelectModelView = enableSelectModelView;
    }

    public boolean isEnableSelectModelItem() {
        return enableSelectModelItem;
    }

    public void setEnableSelectModelItem(boolean enableSelectModelItem) {
        this.enableSelectModelItem = enableSelectModelItem;
    }

    /**
     * Read with the get prefix, not is, so callers must use getSerialModel for this flag.
     */
    public boolean getSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public boolean isEnableSMPartInstore() {
        return enableSMPartInstore;
    }

    public void setEnableSMPartInstore(boolean enableSMPartInstore) {
        this.enableSMPartInstore = enableSMPartInstore;
    }
}
