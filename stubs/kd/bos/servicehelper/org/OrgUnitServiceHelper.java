/* Stand-in for the host platform: the orgs of an org view. The stand-in has one view holding every org of the store (entity bos_org). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String orgViewType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : MemoryStore.rows("bos_org")) {
            Object key = MemoryStore.key(org.getPkValue());
            if (key instanceof Long) {
                ids.add((Long) key);
            }
        }
        return ids;
    }
}
