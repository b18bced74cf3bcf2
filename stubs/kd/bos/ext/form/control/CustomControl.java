/*
 * Stand-in for the host platform: a custom client control. The data the page sends it is recorded as a
 * client action of the page; the control sends custom events back to the page's plug-ins.
 */
package kd.bos.ext.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {

    public void setData(Map<String, Object> data) {
        Map<String, Object> sent = new HashMap<>(data);
        sent.put("key", getKey());
        ((FormView) getView()).record("setData", sent);
    }

    /** The control raises a custom event: the page's plug-ins hear it. */
    public void raiseEvent(String eventName, String eventArgs) {
        ((FormView) getView()).fireCustomEvent(this, eventName, eventArgs);
    }
}
