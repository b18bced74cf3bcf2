/*
 * Stand-in for the host platform: loads data objects of an entity from the in-memory store (copies: changes
 * reach the store only through an operation), and makes new empty objects of an entity.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The stored objects with these pks, as objects of the type (pks not stored are skipped). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(type.getName(), pk, type);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The object with this pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return MemoryStore.load(entityNumber, pk);
    }

    /** The first object that satisfies the filters (null: any object), or null. */
    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        List<DynamicObject> found = StoreQuery.load(entityNumber, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first object that satisfies the filters, or null; the whole object is loaded, not only the fields. */
    public static DynamicObject loadSingleFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        return loadSingle(entityNumber, filters);
    }

    /** The objects that satisfy the filters, by pk; the whole objects are loaded, not only the fields. */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : StoreQuery.load(entityNumber, filters, null, 0)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /** A new, empty object of the entity. */
    public static DynamicObject newDynamicObject(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
    }
}
