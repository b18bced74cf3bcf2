/* Stand-in for the host platform: the object-relational layer over the in-memory store; queries flat rows. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The flat rows of the select list (see QueryServiceHelper) sorted by the order list. */
    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return StoreQuery.query(entityNumber, selectFields, filters, orderBy, 0);
    }
}
