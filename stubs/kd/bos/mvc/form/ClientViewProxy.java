/* Stand-in for the host platform: queues a page's client actions into the page's action record. */
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String actionName, Object param) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("name", actionName);
        action.put("param", param);
        view.record("addAction", action);
    }
}
