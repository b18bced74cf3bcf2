/*
 * Stand-in for the host platform: reads the rows of a list from the in-memory store: the records of the
 * listed entity that match the list's filters, in the list's order. A plug-in may subclass it and change
 * the rows a page gets.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityNumber;

    private List<QFilter> filters = new ArrayList<>();

    private String orderBy;

    /** What the list queries: the entity, its filters and order ("number desc"). */
    public void setQuery(String entityNumber, List<QFilter> filters, String orderBy) {
        this.entityNumber = entityNumber;
        this.filters = new ArrayList<>(filters);
        this.orderBy = orderBy;
    }

    /** How many records match the filters. */
    public int getRealCount() {
        return query().size();
    }

    /** The matching records from position start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> matched = query();
        DynamicObjectCollection data = new DynamicObjectCollection(type, null);
        int end = limit < 0 ? matched.size() : (int) Math.min(matched.size(), (long) start + limit);
        for (int i = start; i < end; i++) {
            data.add(MemoryStore.copyOut(matched.get(i), type));
        }
        return data;
    }

    private List<DynamicObject> query() {
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject row : MemoryStore.rows(entityNumber)) {
            if (StoreQuery.matchesAll(row, qFilters)) {
                matched.add(row);
            }
        }
        StoreQuery.sort(matched, orderBy, row -> path -> StoreQuery.firstValue(row, path));
        return matched;
    }
}
