/*
 * Stand-in for the host platform: queries flat rows from the in-memory store. The select list names the
 * columns ("id, org.id, name as n"); each row is a plain object whose properties are those names (a reference
 * reads as its pk, a multi-language text in the current language).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows sorted by the order list ("a, b desc"), at most top of them (top <= 0: all). */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return StoreQuery.query(entityNumber, selectFields, filters, orderBy, top);
    }
}
