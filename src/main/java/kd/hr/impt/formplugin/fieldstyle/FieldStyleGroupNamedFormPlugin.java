/*
 * Dialog for renaming a field group. beforeBindData fills groupname from the "value" custom
 * parameter. When the button with operation key "close" is clicked, the edited name goes back to
 * the parent together with the index and mergeFields parameters, which are passed on unchanged.
 */
package kd.hr.impt.formplugin.fieldstyle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FieldStyleGroupNamedFormPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * 注册界面事件监听
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[] {"btnok"});
    }

    /**
     * 事件监听
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String operationKey = ((Button)evt.getSource()).getOperationKey();
        // Data is returned only for the button whose operation key is close; index and mergeFields
        // are echoed back so the caller receives them alongside the name.
        if (operationKey != null && operationKey.equals("close")) {// 返回索引 + 新的分组名称 + 合并字段
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("index", getView().getFormShowParameter().getCustomParam("index"));
            returnData.put("data", getModel().getValue("groupname"));
            returnData.put("mergeFields", getView().getFormShowParameter().getCustomParam("mergeFields"));
            // 将结果返回给父界面
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding, so the dialog opens showing the group name passed in by the caller.
        getModel().setValue("groupname", this.getView().getFormShowParameter().getCustomParam("value"));
    }
}
