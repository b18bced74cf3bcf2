/*
 * Lets the user pick one of two template generation modes by clicking one of two flex panels, then
 * hands the choice back to the form that opened it. A click on either panel goes through click to
 * changeBGColour, which draws a thick theme-coloured border on the chosen panel and a thin grey
 * one on the other, and writes the chosen panel's key into the temptype field. afterBindData
 * preselects the system panel the same way. Pressing OK checks that temptype is set, returns it
 * with the isImport value received from the parent, and closes the form.
 */
package kd.hr.impt.formplugin;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * hrmp
 * 模板生成方式界面 插件
 */
public class TemplateGenTypePlugin extends HRDataBaseEdit implements ClickListener {
    /**
     * Control keys of the two selectable panels; the key of the clicked panel is the value stored
     * as the template type.
     */
    private static final String SYS_GEN = "flexpanel_sys";
    private static final String LOC_GEN = "flexpanel_loc";
    private static final String BTN_OK = "btnok";
    private static final String TEMPLATE_TYPE = "temptype";
    /**
     * Custom parameter supplied by the parent; it is passed back unchanged with the result.
     */
    private static final String IS_IMPORT = "isImport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(SYS_GEN, LOC_GEN);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs on each bind, so the form opens with the system panel highlighted and temptype
        // already holding "flexpanel_sys".
        changeBGColour(this.getControl(SYS_GEN), this.getControl(LOC_GEN));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();

        // Other operations pass straight through without this validation.
        if (BTN_OK.equals(operate.getOperateKey())) {
            String tempType = (String)this.getModel().getValue(TEMPLATE_TYPE);

            // 操作校验
            if (StringUtils.isEmpty(tempType)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择模板生成方式。", "TemplateGenTypePlugin_0", "hrmp-hies-import", new Object[0]));
                // Cancelling keeps the dialog open so the user can still pick a panel.
                args.setCancel(true);
                return;
            }

            // Null if the parent did not pass isImport; the returned map then carries a null value
            // for it.
            String isImport = (String)this.getView().getFormShowParameter().getCustomParams().get(IS_IMPORT);
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(2);
            returnData.put(IS_IMPORT, isImport);
            returnData.put(TEMPLATE_TYPE, tempType);
            // 将结果返回给父界面
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control container = (Control)evt.getSource();
        String panelKey = container.getKey();

        // This guard keeps any other click source from reaching the Container cast below.
        if (!SYS_GEN.equals(panelKey) && !LOC_GEN.equals(panelKey)) {
            return;
        }

        Container anotherContainer;

        if (SYS_GEN.equals(panelKey)) {
            anotherContainer = this.getControl(LOC_GEN);
        } else {
            anotherContainer = this.getControl(SYS_GEN);
        }

        // The cast to Container holds because only the two panel keys reach this point.
        changeBGColour((Container)container, anotherContainer);
    }

    /**
     * 高亮选中面板的边框，恢复另一面板的边框，并记录模板生成方式
     */
    private void changeBGColour(Container choosePanel, Container anotherPanel) {
        // Builds a nested style map with the same border value under four side keys, nested under
        // "b" and then "s"; setCustomProperties updates the server-side control and
        // updateControlMetadata pushes the change to the client.
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> borderMap = Maps.newHashMapWithExpectedSize(4);
        borderMap.put("r", "2px_solid_themeColor");
        borderMap.put("b", "2px_solid_themeColor");
        borderMap.put("t", "2px_solid_themeColor");
        borderMap.put("l", "2px_solid_themeColor");
        Map<String, Object> styleMap = Maps.newHashMapWithExpectedSize(1);
        styleMap.put("b", borderMap);
        map.put("s", styleMap);
        choosePanel.setCustomProperties(map);
        this.getView().updateControlMetadata(choosePanel.getKey(), map);
        // beforeDoOperation later reads this stored panel key and returns it as the template type.
        this.getModel().setValue(TEMPLATE_TYPE, choosePanel.getKey());

        // Resets the unchosen panel to a 1px grey border, so only one panel looks selected at a
        // time.
        Map<String, Object> mapAnother = new HashMap<String, Object>();
        Map<String, Object> anotherBorderMap = Maps.newHashMapWithExpectedSize(4);
        anotherBorderMap.put("r", "1px_solid_#d9d9d9");
        anotherBorderMap.put("b", "1px_solid_#d9d9d9");
        anotherBorderMap.put("t", "1px_solid_#d9d9d9");
        anotherBorderMap.put("l", "1px_solid_#d9d9d9");
        Map<String, Object> anotherStyleMap = Maps.newHashMapWithExpectedSize(1);
        anotherStyleMap.put("b", anotherBorderMap);
        mapAnother.put("s", anotherStyleMap);
        anotherPanel.setCustomProperties(mapAnother);
        this.getView().updateControlMetadata(anotherPanel.getKey(), mapAnother);
    }
}
