/* Stand-in for the host platform: a field that can serve as a primary key (LongProp, VarcharProp). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public interface PKFieldProp extends ISimpleProperty {
}
