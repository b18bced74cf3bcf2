/*
 * Stand-in for the host platform: switches the reference cache of loads on the current thread. With the cache
 * disabled, loads read each referenced base data object anew from the in-memory store instead of the copy
 * saved with the referring object (see kd.bos.orm.impl.MemoryStore).
 */
package kd.bos.orm.datamanager;

import kd.bos.orm.impl.MemoryStore;

public class CachedLoadReferenceObjectManager {

    public static void disableRefBasedataCache(boolean disable) {
        MemoryStore.setFreshReferences(disable);
    }
}
