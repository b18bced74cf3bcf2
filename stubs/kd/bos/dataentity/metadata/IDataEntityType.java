/* Stand-in for the host platform: an entity type (main entity, entry, or a plain object type). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
