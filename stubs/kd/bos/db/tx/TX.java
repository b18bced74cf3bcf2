/*
 * Stand-in for the host platform: opens units of work on the in-memory store for the current thread.
 * requiresNew: a new unit whose writes wait in the unit and reach the store when its handle closes after a
 * commit (they are dropped on markRollback, or when closed without commit). notSupported: a unit outside any
 * transaction, writes go straight to the store.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.MemoryStore;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(MemoryStore.openUnit(true));
    }

    public static TXHandle notSupported() {
        return new TXHandle(MemoryStore.openUnit(false));
    }
}
