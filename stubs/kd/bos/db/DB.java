/*
 * Stand-in for the host platform: database access. Ids come from kd.bos.id.ID. queryDataSet runs the one SQL
 * form the importer issues, "select <column> from <entry table> where <column> in (<ids>)", against the entry
 * rows in the in-memory store: the entry table is the alias of an entry type, the column its row id
 * ("fentryid"); the result holds the ids of the stored rows that are in the list.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.impl.MemoryStore;

public class DB {

    private static final Pattern SELECT_IN = Pattern.compile(
            "\\s*select\\s+(\\w+)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s+in\\s*\\(([^)]*)\\)\\s*",
            Pattern.CASE_INSENSITIVE);

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    /**
     * Unlike the platform's DB, which runs the SQL on the database for the route, this stub
     * ignores the route and answers only from the in-memory store.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Matcher m = SELECT_IN.matcher(sql);
        // Any other SQL form throws here; only a fentryid lookup in one entry table is answered.
        if (!m.matches() || !m.group(1).equalsIgnoreCase(m.group(3)) || !"fentryid".equalsIgnoreCase(m.group(1))) {
            throw new IllegalArgumentException(algoKey + ": unsupported sql: " + sql);
        }
        Set<Object> wanted = new HashSet<>();
        for (String id : m.group(4).split(",")) {
            if (!id.trim().isEmpty()) {
                wanted.add(MemoryStore.key(id.trim().replace("'", "")));
            }
        }
        List<Object> found = new ArrayList<>();
        for (String entityNumber : MemoryStore.entityNumbers()) {
            for (DynamicObject obj : MemoryStore.rows(entityNumber)) {
                collectRows(obj, m.group(2), wanted, found);
            }
        }
        DataSetBuilder builder = Algo.create(algoKey)
                .createDataSetBuilder(new RowMeta(new String[] {m.group(1)}, new DataType[] {DataType.LongType}));
        for (Object id : found) {
            builder.append(new Object[] {id});
        }
        return builder.build();
    }

    /** Adds the ids of the rows of entries stored in the table that are wanted, searching nested entries too. */
    private static void collectRows(DynamicObject obj, String table, Set<Object> wanted, List<Object> found) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (!(prop instanceof EntryProp)) {
                continue;
            }
            Object itemType = ((EntryProp) prop).getItemType();
            boolean inTable = itemType instanceof EntityType && table.equalsIgnoreCase(((EntityType) itemType).getAlias());
            for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                Object key = MemoryStore.key(row.getPkValue());
                if (inTable && key != null && wanted.contains(key)) {
                    found.add(key);
                }
                collectRows(row, table, wanted, found);
            }
        }
    }
}
