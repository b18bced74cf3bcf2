/* Stand-in for the host platform: a control holding child controls (panels, tabs). */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    private final Map<String, Object> customProperties = new HashMap<>();

    public List<Control> getItems() {
        return items;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> properties) {
        customProperties.clear();
        customProperties.putAll(properties);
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
