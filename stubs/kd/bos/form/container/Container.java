/* Stand-in for the host platform: a control holding child controls (panels, tabs). */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** The page sends the container custom properties: recorded as a client action of the page. */
    public void setCustomProperties(Map<String, Object> properties) {
        Map<String, Object> sent = new HashMap<>(properties);
        sent.put("key", getKey());
        ((FormView) getView()).record("setCustomProperties", sent);
    }

    /** Adds controls built from their metadata maps, and makes them known to the page by key. */
    public void addControls(List<Map<String, Object>> controlMetas) {
        List<Control> added = new ArrayList<>();
        for (Map<String, Object> meta : controlMetas) {
            added.add(ControlAp.buildControl(meta));
        }
        items.addAll(added);
        if (getView() != null) {
            getView().createControlIndex(added);
        }
    }
}
