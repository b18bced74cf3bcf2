/*
 * Colour picker dialog. Each palette button carries its colour in Base64-encoded JSON custom
 * styles, and clicking one copies the decoded "content" value into the colorvalue field. The OK
 * button has an operation key, so click ignores it. beforeClick handles it instead and returns
 * colorvalue and transparency to the parent form.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ColorPaletteFormPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * 注册界面事件监听
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Forty-two palette buttons plus OK; a swatch added to the form must also be listed here,
        // or its clicks are never received.
        this.addClickListeners(new String[] {"buttonap", "buttonap1", "buttonap2", "buttonap3", "buttonap4", "buttonap5",
            "buttonap6", "buttonap7", "buttonap8", "buttonap9", "buttonap10", "buttonap11", "buttonap12", "buttonap13",
            "buttonap14", "buttonap15", "buttonap16", "buttonap17", "buttonap18", "buttonap19", "buttonap20",
            "buttonap21", "buttonap22", "buttonap23", "buttonap24", "buttonap25", "buttonap26", "buttonap27",
            "buttonap28", "buttonap29", "buttonap30", "buttonap31", "buttonap32", "buttonap33", "buttonap34",
            "buttonap35", "buttonap36", "buttonap37", "buttonap38", "buttonap39", "buttonap40", "buttonap41", "btnok"});
    }

    /**
     * 事件监听
     * 
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only buttons without an operation key are treated as swatches; any button with one, such
        // as OK, is skipped so its styles are not decoded.
        if (((Button)evt.getSource()).getOperationKey() != null)
            return;
        String content = ((JSONObject)JSON.parse(
            new String(Base64.getDecoder().decode(((Button)evt.getSource()).getCustomeStyles())))).getString("content");
        this.getModel().setValue("colorvalue", content);
    }

    /**
     * 事件监听
     * 
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String operationKey = ((Button)evt.getSource()).getOperationKey();
        if (operationKey != null && operationKey.equals("btnok")) {
            Map<String, String> map = new HashMap<String, String>();
            // toString is called on both field values, so colorvalue and transparency must both be
            // non-null when OK is pressed.
            map.put("colorvalue", this.getModel().getValue("colorvalue").toString());
            map.put("transparency", this.getModel().getValue("transparency").toString());
            this.getView().returnDataToParent(map);
        }
    }
}
