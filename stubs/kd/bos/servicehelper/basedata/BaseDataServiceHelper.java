/*
 * Stand-in for the host platform: base data control. A base data entity is under control (its data is
 * created by one org and shared to others by a control strategy) when its metadata gives it a "ctrlstrategy"
 * field.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BaseDataServiceHelper {

    public static Boolean checkBaseDataCtrl(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type instanceof BasedataEntityType && type.getProperties().get("ctrlstrategy") != null;
    }
}
