/*
 * Stand-in for the host platform: what a page is opened with (form id, app id, custom params, open style,
 * close callback). The runtime fills the root page id when it opens the page.
 */
package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class FormShowParameter {

    private String formId;

    private String appId;

    private String rootPageId;

    private final JSONObject customParams = new JSONObject(true);

    private final OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    /** A parameter for the form named by the map's "formId"; every other entry becomes a custom param. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId((String) entry.getValue());
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The service app is passed among the custom params under "ServiceAppId". */
    public String getServiceAppId() {
        Object value = customParams.get("ServiceAppId");
        return value == null ? null : value.toString();
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The live map of custom params (a JSON object, so nested JSON values keep their types). */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }
}
