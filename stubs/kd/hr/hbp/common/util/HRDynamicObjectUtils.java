/* Stand-in for the host platform: copies field values between data objects of possibly different types. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    /** Sets on target every non-collection field that source's type has too, to source's value. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : target.getDataEntityType().getProperties()) {
            if (prop instanceof ICollectionProperty || !source.containsProperty(prop.getName())) {
                continue;
            }
            target.set(prop.getName(), source.get(prop.getName()));
        }
    }
}
