/*
 * Stand-in for the host platform: the in-memory database. One table per entity number, pk -> DynamicObject,
 * insertion ordered. The store keeps its own deep copies: save copies the object in, load copies it out, so
 * changing an object changes the store only when it is saved again. Primary keys are compared as longs when
 * they are whole numbers (1, 1L and "1" are the same key).
 *
 * Units of work (kd.bos.db.tx.TX): a thread may open units, innermost last. While the innermost unit is
 * buffered (TX.requiresNew) save and remove are kept in the unit and reach the tables when the unit commits;
 * closing the unit drops what was not committed. Loads and queries on that thread see the unit's pending writes.
 * Without a unit, or when the innermost unit is not buffered (TX.notSupported), writes go straight to the tables.
 *
 * References: a stored object keeps a copy of each base data object it refers to, as it was when saved (the
 * reference cache). When a thread turns the reference cache off (CachedLoadReferenceObjectManager), loads on that
 * thread read every reference anew from its own table instead.
 *
 * table(number) is the live committed table (a synchronized map: iterate a copy of it, or use rows(number),
 * which also sees the thread's pending writes).
 */
package kd.bos.orm.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class MemoryStore {

    private static final Pattern WHOLE_NUMBER = Pattern.compile("-?\\d{1,18}");
    private static final Object REMOVED = new Object();
    /** Held while writing and while taking a snapshot, so a commit is seen whole or not at all. */
    private static final Object LOCK = new Object();

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Deque<Unit>> UNITS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Boolean> FRESH_REFERENCES = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private MemoryStore() {
    }

    /** The committed table of the entity (created empty on first use). */
    public static Map<Object, DynamicObject> table(String entityNumber) {
        return TABLES.computeIfAbsent(entityNumber,
                key -> Collections.synchronizedMap(new LinkedHashMap<Object, DynamicObject>()));
    }

    /** Stores a copy of the object under its entity number and pk (merged into the stored one when the object has a sub type
     * of the stored object's type). */
    public static void save(DynamicObject obj) {
        String entityNumber = obj.getDynamicObjectType().getName();
        Object key = key(obj.getPkValue());
        if (key == null) {
            throw new IllegalArgumentException("cannot store an object of " + entityNumber + " without a primary key");
        }
        DynamicObject stored = read(entityNumber, key);
        DynamicObject copy;
        if (stored == null || stored.getDynamicObjectType().getProperties().size()
                <= obj.getDynamicObjectType().getProperties().size()) {
            copy = StoreQuery.copy(obj);
        } else {
            copy = StoreQuery.copy(stored);
            StoreQuery.copyInto(obj, copy);
        }
        write(entityNumber, key, copy);
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject load(String entityNumber, Object pk) {
        DynamicObject stored = read(entityNumber, key(pk));
        return stored == null ? null : copyOut(stored, stored.getDynamicObjectType());
    }

    /** A copy of the stored object as an object of the given (sub) type, or null. */
    public static DynamicObject load(String entityNumber, Object pk, DynamicObjectType type) {
        DynamicObject stored = read(entityNumber, key(pk));
        return stored == null ? null : copyOut(stored, type);
    }

    /** A copy of a stored object (from rows) as an object of the given type, references read as set for this thread. */
    public static DynamicObject copyOut(DynamicObject stored, DynamicObjectType type) {
        DynamicObject copy = StoreQuery.copy(stored, type);
        if (FRESH_REFERENCES.get()) {
            refreshReferences(copy);
        }
        return copy;
    }

    /** Whether loads on this thread read references anew from their tables (true) or keep the saved copies. */
    public static void setFreshReferences(boolean fresh) {
        FRESH_REFERENCES.set(fresh);
    }

    private static void refreshReferences(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    refreshReferences(row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                String refEntity = ref.getDynamicObjectType().getName();
                DynamicObject stored = TABLES.containsKey(refEntity) ? read(refEntity, key(ref.getPkValue())) : null;
                if (stored != null) {
                    obj.set(prop.getName(), StoreQuery.copy(stored, ref.getDynamicObjectType()));
                }
            }
        }
    }

    public static void remove(String entityNumber, Object pk) {
        Object key = key(pk);
        if (key != null) {
            write(entityNumber, key, null);
        }
    }

    /** Empties every table. */
    public static void clear() {
        TABLES.clear();
    }

    /**
     * The stored objects of the entity as this thread sees them (the tables plus its unit's pending writes).
     * These are the store's own objects: read them, never change them.
     */
    public static List<DynamicObject> rows(String entityNumber) {
        Map<Object, DynamicObject> table = table(entityNumber);
        Map<Object, Object> view;
        synchronized (LOCK) {
            view = new LinkedHashMap<Object, Object>(table);
        }
        Unit unit = bufferedUnit();
        if (unit != null) {
            Map<Object, Object> pending = unit.pending.get(entityNumber);
            if (pending != null) {
                view.putAll(pending);
            }
        }
        List<DynamicObject> result = new ArrayList<>(view.size());
        for (Object value : view.values()) {
            if (value != REMOVED) {
                result.add((DynamicObject) value);
            }
        }
        return result;
    }

    /** The entity numbers that have a table. */
    public static List<String> entityNumbers() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The key a pk is stored under: whole numbers as Long, other values as they are; null for an empty pk. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return WHOLE_NUMBER.matcher(text).matches() ? (Object) Long.valueOf(text) : text;
    }

    private static DynamicObject read(String entityNumber, Object key) {
        if (key == null) {
            return null;
        }
        Unit unit = bufferedUnit();
        if (unit != null) {
            Map<Object, Object> pending = unit.pending.get(entityNumber);
            if (pending != null && pending.containsKey(key)) {
                Object value = pending.get(key);
                return value == REMOVED ? null : (DynamicObject) value;
            }
        }
        return table(entityNumber).get(key);
    }

    private static void write(String entityNumber, Object key, DynamicObject value) {
        Unit unit = bufferedUnit();
        if (unit != null) {
            unit.pending.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).put(key,
                    value == null ? REMOVED : value);
            return;
        }
        apply(entityNumber, key, value);
    }

    private static void apply(String entityNumber, Object key, Object value) {
        Map<Object, DynamicObject> table = table(entityNumber);
        synchronized (LOCK) {
            if (value == null || value == REMOVED) {
                table.remove(key);
            } else {
                table.put(key, (DynamicObject) value);
            }
        }
    }

    private static Unit bufferedUnit() {
        Unit unit = UNITS.get().peekLast();
        return unit != null && unit.buffered ? unit : null;
    }

    /** Opens a unit of work on this thread: buffered (writes wait for commit) or writing straight through. */
    public static Unit openUnit(boolean buffered) {
        Unit unit = new Unit(buffered);
        UNITS.get().addLast(unit);
        return unit;
    }

    /** A unit of work of one thread. */
    public static final class Unit {

        private final boolean buffered;
        private final Map<String, Map<Object, Object>> pending = new LinkedHashMap<>();

        private Unit(boolean buffered) {
            this.buffered = buffered;
        }

        /** Writes the pending saves and removes to the tables, all at once. */
        public void commit() {
            synchronized (LOCK) {
                for (Map.Entry<String, Map<Object, Object>> entity : pending.entrySet()) {
                    for (Map.Entry<Object, Object> row : entity.getValue().entrySet()) {
                        apply(entity.getKey(), row.getKey(), row.getValue());
                    }
                }
            }
            pending.clear();
        }

        /** Ends the unit; what was not committed is dropped. */
        public void close() {
            pending.clear();
            Iterator<Unit> it = UNITS.get().descendingIterator();
            while (it.hasNext()) {
                if (it.next() == this) {
                    it.remove();
                    break;
                }
            }
        }
    }
}
