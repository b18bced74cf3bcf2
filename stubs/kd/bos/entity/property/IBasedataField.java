/* Stand-in for the host platform: a field referencing base data of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IBasedataField extends IDataEntityProperty {

    /** The number of the referenced entity. */
    String getBaseEntityId();

    /** The type of the referenced entity. */
    MainEntityType getComplexType();

    /** The name of the organization field that controls which base data may be picked, or null. */
    String getOrgProp();
}
