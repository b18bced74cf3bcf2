/* Stand-in for the host platform: a list has queried the rows it exports (source: the list view). */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterQueryOfExportEvent extends EventObject {

    public AfterQueryOfExportEvent(Object source) {
        super(source);
    }
}
