/*
 * Stand-in for the host platform: the HR data service of one entity over the in-memory store. "load" and
 * "query" give whole data objects of the entity (copies); "queryOriginal..." and the data set queries give flat
 * rows of a select list ("id, org.id, name as n"; see QueryServiceHelper).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.impl.StoreQuery;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** A new, empty object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    /** The number of objects of the named entity that satisfy the filters. */
    public int count(String entityName, QFilter[] filters) {
        return StoreQuery.find(entityName, filters, null, 0).size();
    }

    /** The object with this pk, or null. */
    public DynamicObject loadSingle(Object pk) {
        return MemoryStore.load(entityName, pk);
    }

    /** The objects with these pks (pks not stored are skipped). */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> result = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(entityName, pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The objects that satisfy the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return StoreQuery.load(entityName, filters, null, 0).toArray(new DynamicObject[0]);
    }

    /** The objects that satisfy the filters; whole objects are loaded, not only the selected fields. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /** As query(selectFields, filters), sorted by the order list ("a, b.c desc"). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return StoreQuery.load(entityName, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }

    /** The flat rows of the select list. */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return StoreQuery.query(entityName, selectFields, filters, orderBy, 0);
    }

    /** The first flat row for the filter, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, new QFilter[] {filter}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The flat rows of the select list as a data set; its columns are the selected names. */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return toDataSet(algoKey, selectFields, StoreQuery.query(entityName, selectFields, filters, null, 0));
    }

    /**
     * The flat rows of the select list (paths may go through references, e.g. "person.number") as a data set,
     * sorted by the order list; distinct drops repeated rows; from start, at most limit rows (limit <= 0: all).
     */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean distinct,
            int start, int limit) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, orderBy, 0);
        if (distinct) {
            Set<List<Object>> seen = new LinkedHashSet<>();
            rows.removeIf(row -> !seen.add(values(row)));
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit > 0 ? Math.min(from + limit, rows.size()) : rows.size();
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        page.addAll(rows.subList(from, to));
        return toDataSet(entityName, selectFields, page);
    }

    private static List<Object> values(DynamicObject row) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < row.getDynamicObjectType().getProperties().size(); i++) {
            values.add(row.get(row.getDynamicObjectType().getProperties().get(i).getName()));
        }
        return values;
    }

    private static DataSet toDataSet(String algoKey, String selectFields, DynamicObjectCollection rows) {
        List<StoreQuery.Field> fields = StoreQuery.parseSelect(selectFields);
        String[] names = new String[fields.size()];
        DataType[] types = new DataType[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i).alias;
            types[i] = DataType.AnyType;
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(names, types));
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }
}
