/*
 * Stand-in for the host platform: the edit control of a multi base data field. Its listeners hear each
 * pick (F7) before the picked rows become the field's value.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class MulBasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** The user picks rows by primary key: the listeners hear it first, then the field gets them. */
    public void select(Object... pks) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(evt);
        }
        getView().getModel().setValue(getFieldKey(), pks);
    }
}
