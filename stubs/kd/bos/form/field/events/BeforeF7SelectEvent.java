/* Stand-in for the host platform: a base data pick about to open (source: the field's edit control). */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }
}
