/* Stand-in for the host platform: the design metadata of a field's edit control (the field it edits). */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private MulBasedataField field;

    public FieldAp() {
        super("field");
    }

    public void setField(MulBasedataField field) {
        this.field = field;
    }

    /** A field of a multi base data field shows as a multi base data edit. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        if (field != null) {
            meta.put("type", "mulbasedata");
            meta.put("baseEntityId", field.getBaseEntityId());
        }
        return meta;
    }
}
