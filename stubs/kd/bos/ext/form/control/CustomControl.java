/*
 * Stand-in for the host platform: a custom client control. The page sends it data (kept here, newest
 * last); the control sends custom events back to the page's plug-ins.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {

    private final List<Map<String, Object>> sentData = new ArrayList<>();

    public void setData(Map<String, Object> data) {
        sentData.add(new HashMap<>(data));
    }

    /** The data the page sent to the control, oldest first. */
    public List<Map<String, Object>> getSentData() {
        return sentData;
    }

    /** The control raises a custom event: the page's plug-ins hear it. */
    public void raiseEvent(String eventName, String eventArgs) {
        ((FormView) getView()).fireCustomEvent(this, eventName, eventArgs);
    }
}
