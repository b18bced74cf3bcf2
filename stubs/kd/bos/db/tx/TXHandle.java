/*
 * Stand-in for the host platform: the handle of a unit of work opened by TX. commit marks the unit's writes to
 * be kept, markRollback marks them to be dropped (also after a commit: a later failure under the same handle
 * undoes what was committed under it); close ends the unit and writes the kept changes to the store.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final MemoryStore.Unit unit;
    private boolean committed;
    private boolean rollback;

    TXHandle(MemoryStore.Unit unit) {
        this.unit = unit;
    }

    public void commit() {
        committed = true;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (committed && !rollback) {
            unit.commit();
        }
        unit.close();
    }
}
