/* Stand-in for the host platform: the edit control of a model field; its key is the field's key. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /** The key of the field the control edits. */
    public String getFieldKey() {
        return getKey();
    }

    /** The field of the page's model this control edits (header or entry field), or null. */
    public IDataEntityProperty getProperty() {
        if (getView() == null || getView().getModel() == null) {
            return null;
        }
        return getView().getModel().getDataEntityType().getAllFields().get(getFieldKey());
    }
}
