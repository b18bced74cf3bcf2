/*
 * Stand-in for the host platform: the query work of the in-memory store, shared by the ORM, the query and data
 * service helpers and the row sets. It
 *  - evaluates a QFilter against values read by property path (matches),
 *  - reads the values of a dotted property path from a DynamicObject; a path through an entry or a multi base
 *    data field gives one value per row, a base data reference reads as its primary key (valuesOf),
 *  - parses select lists ("id, org.id, name as n") and builds flat result rows from stored objects (select),
 *  - copies objects deeply, onto the same or another (sub) type (copy, copyInto),
 *  - sorts by "field [asc|desc]" lists (sort).
 * Comparison: numbers compare by value (a string or boolean compared with a number is read as a number,
 * true = 1), dates by time (a string compared with a date is parsed), everything else as text; null equals only
 * null; "is null" also holds for a blank string; a property named by a number literal ("1") is that constant.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class StoreQuery {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private StoreQuery() {
    }

    // ---------------------------------------------------------------- finding stored objects

    /**
     * The stored objects of the entity (as the current thread sees them) that satisfy every filter, sorted by the
     * order list and cut to top rows (top <= 0: all). These are the store's own objects: copy before handing out.
     */
    public static List<DynamicObject> find(String entityNumber, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.rows(entityNumber)) {
            if (matchesAll(obj, filters)) {
                found.add(obj);
            }
        }
        sort(found, orderBy, obj -> path -> firstValue(obj, path));
        return top > 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    /** Copies of the stored objects found (see find), each with its own type. */
    public static List<DynamicObject> load(String entityNumber, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : find(entityNumber, filters, orderBy, top)) {
            result.add(MemoryStore.copyOut(obj, obj.getDynamicObjectType()));
        }
        return result;
    }

    /** The flat rows of the select list over the stored objects found (see find and select). */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<Field> fields = parseSelect(selectFields);
        List<Object[]> rows = select(find(entityNumber, filters, orderBy, 0), fields);
        sortRows(rows, fields, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return toObjects(rowType(entityNumber, fields), rows);
    }

    /**
     * Sorts flat rows by the order list where it names result columns (by alias or path); other names leave the
     * order as it is (the objects were already sorted by their paths).
     */
    public static void sortRows(List<Object[]> rows, List<Field> fields, String orderBy) {
        sort(rows, orderBy, row -> name -> {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).alias.equalsIgnoreCase(name) || fields.get(i).path.equalsIgnoreCase(name)) {
                    return row[i];
                }
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- filters

    /** True if the object satisfies every filter (null filters and a null array match everything). */
    public static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !matches(filter, path -> valuesOf(obj, path))) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates the filter; values gives the candidate values of a property (several for entry paths). */
    public static boolean matches(QFilter filter, Function<String, List<Object>> values) {
        boolean result = atom(filter, values);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if ("OR".equalsIgnoreCase(nest.getOp())) {
                result = result || matches(nest.getFilter(), values);
            } else {
                result = result && matches(nest.getFilter(), values);
            }
        }
        return result;
    }

    private static boolean atom(QFilter filter, Function<String, List<Object>> values) {
        String property = filter.getProperty();
        List<Object> candidates;
        if (property != null && NUMBER.matcher(property.trim()).matches()) {
            candidates = Collections.<Object>singletonList(new BigDecimal(property.trim()));
        } else {
            candidates = values.apply(property);
        }
        if (candidates == null || candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object candidate : candidates) {
            if (test(normalize(candidate), cp, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object left, String cp, Object value) {
        switch (cp) {
            case "=":
            case "==":
                return equal(left, normalize(value));
            case "!=":
            case "<>":
                return !equal(left, normalize(value));
            case "in":
                return in(left, value);
            case "not in":
                return !in(left, value);
            case "like":
                return like(left, value);
            case "not like":
                return left != null && !like(left, value);
            case ">":
                return compare(left, normalize(value)) > 0;
            case ">=":
                return compare(left, normalize(value)) >= 0;
            case "<":
                return compare(left, normalize(value)) < 0;
            case "<=":
                return compare(left, normalize(value)) <= 0;
            case "is null":
                return left == null || left.toString().trim().isEmpty();
            case "is not null":
                return left != null && !left.toString().trim().isEmpty();
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private static boolean in(Object left, Object value) {
        for (Object item : items(value)) {
            if (equal(left, normalize(item))) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    /** The comparable form of a stored or filter value: references by pk, texts in the current language. */
    static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Orders two values (see the class comment); null sorts first. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        boolean aNum = a instanceof Number || a instanceof Boolean;
        boolean bNum = b instanceof Number || b instanceof Boolean;
        if (aNum || bNum) {
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        return NUMBER.matcher(text).matches() ? new BigDecimal(text) : null;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- property paths

    /**
     * The values of a dotted path on the object: one value, or one per row where the path passes an entry or a
     * multi base data field; empty when the path does not resolve. "x.id" on a reference is its pk.
     */
    public static List<Object> valuesOf(DynamicObject obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                step(item, part, next);
            }
            current = next;
        }
        return current;
    }

    private static void step(Object item, String part, List<Object> out) {
        if (item instanceof Collection) {
            for (Object row : (Collection<?>) item) {
                step(row, part, out);
            }
            return;
        }
        if (item instanceof LocaleString) {
            out.add(((LocaleString) item).get(part));
            return;
        }
        if (!(item instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) item;
        if (obj.containsProperty(part)) {
            Object value = obj.get(part);
            if (value instanceof Collection) {
                out.addAll((Collection<?>) value);
            } else {
                out.add(value);
            }
        } else if (obj.containsProperty("fbasedataid")) {
            // a row of a multi base data field: the path goes on in the referenced object
            step(obj.get("fbasedataid"), part, out);
        } else if ("id".equalsIgnoreCase(part) && obj.getDynamicObjectType().getPrimaryKey() != null) {
            out.add(obj.getPkValue());
        }
    }

    // ---------------------------------------------------------------- select lists and flat rows

    /** One selected field: the path read from the object and the name of the result column. */
    public static final class Field {

        public final String path;
        public final String alias;

        Field(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    /** Parses "a, b.c as d, e f" into fields; a blank list gives no fields. */
    public static List<Field> parseSelect(String selectFields) {
        List<Field> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                fields.add(new Field(words[0], words[words.length - 1]));
            } else if (words.length == 2) {
                fields.add(new Field(words[0], words[1]));
            } else {
                fields.add(new Field(words[0], words[0]));
            }
        }
        return fields;
    }

    /**
     * The flat rows of the objects for the fields: each row holds the field values in order (references as
     * their pk, multi-language texts in the current language). Where fields go through an entry, the object
     * gives one row per entry row (one row with empty entry values when the entry is empty).
     */
    public static List<Object[]> select(List<DynamicObject> objects, List<Field> fields) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            String entry = entryOf(obj, fields);
            if (entry == null) {
                rows.add(rowOf(obj, null, null, fields));
                continue;
            }
            List<?> entryRows = (List<?>) obj.get(entry);
            if (entryRows.isEmpty()) {
                rows.add(rowOf(obj, entry, null, fields));
            }
            for (Object entryRow : entryRows) {
                rows.add(rowOf(obj, entry, (DynamicObject) entryRow, fields));
            }
        }
        return rows;
    }

    /** The first entry (collection property) that a selected path starts with, or null. */
    private static String entryOf(DynamicObject obj, List<Field> fields) {
        for (Field field : fields) {
            int dot = field.path.indexOf('.');
            String head = dot > 0 ? field.path.substring(0, dot) : null;
            if (head != null && obj.containsProperty(head) && obj.get(head) instanceof DynamicObjectCollection
                    && !(obj.get(head) instanceof MulBasedataDynamicObjectCollection)) {
                return head;
            }
        }
        return null;
    }

    private static Object[] rowOf(DynamicObject obj, String entry, DynamicObject entryRow, List<Field> fields) {
        Object[] row = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            String path = fields.get(i).path;
            List<Object> values;
            if (NUMBER.matcher(path).matches()) {
                values = Collections.<Object>singletonList(new BigDecimal(path));
            } else if (entry != null && path.startsWith(entry + ".")) {
                values = entryRow == null ? Collections.emptyList()
                        : valuesOf(entryRow, path.substring(entry.length() + 1));
            } else {
                values = valuesOf(obj, path);
            }
            row[i] = values.isEmpty() ? null : normalize(values.get(0));
        }
        return row;
    }

    /** A plain object type named after the entity, with one property per result column. */
    public static DynamicObjectType rowType(String entityNumber, List<Field> fields) {
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        for (Field field : fields) {
            DynamicProperty prop = new DynamicProperty();
            prop.setName(field.alias);
            type.addProperty(prop);
        }
        return type;
    }

    /** The flat rows as objects of the row type. */
    public static DynamicObjectCollection toObjects(DynamicObjectType rowType, List<Object[]> rows) {
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                obj.set(rowType.getProperties().get(i).getName(), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    // ---------------------------------------------------------------- sorting

    /**
     * Sorts the items by an order list "a, b desc" (blank: unchanged); key reads a named value of an item.
     */
    public static <T> void sort(List<T> items, String orderBy, Function<T, Function<String, Object>> key) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String name = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> one = (x, y) -> compare(normalize(key.apply(x).apply(name)),
                    normalize(key.apply(y).apply(name)));
            if (desc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null) {
            items.sort(comparator);
        }
    }

    /** The first value of a path on an object, for sorting. */
    public static Object firstValue(DynamicObject obj, String path) {
        List<Object> values = valuesOf(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    // ---------------------------------------------------------------- copies

    /** A deep copy of the object with its own type. */
    public static DynamicObject copy(DynamicObject source) {
        return copy(source, source.getDynamicObjectType());
    }

    /** A deep copy of the object as an object of the given type (its properties that the source has). */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        copyInto(source, target, new IdentityHashMap<>());
        return target;
    }

    /** Copies the values of the target's properties from the source, deeply. */
    public static void copyInto(DynamicObject source, DynamicObject target) {
        copyInto(source, target, new IdentityHashMap<>());
    }

    private static void copyInto(DynamicObject source, DynamicObject target, Map<Object, Object> done) {
        done.put(source, target);
        for (IDataEntityProperty prop : target.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (!source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                Object targetValue = target.get(name);
                DynamicObjectCollection rows = targetValue instanceof DynamicObjectCollection
                        ? (DynamicObjectCollection) targetValue : new DynamicObjectCollection();
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.getDynamicObjectType() != null ? rows.addNew()
                            : addRow(rows, new DynamicObject(row.getDynamicObjectType()));
                    copyInto(row, newRow, done);
                }
                if (rows != targetValue) {
                    target.set(name, rows);
                }
            } else if (value instanceof DynamicObject) {
                Object copied = done.get(value);
                if (copied == null) {
                    DynamicObject ref = (DynamicObject) value;
                    DynamicObject refCopy = new DynamicObject(ref.getDynamicObjectType());
                    copyInto(ref, refCopy, done);
                    copied = refCopy;
                }
                target.set(name, copied);
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                target.set(name, text);
            } else if (value instanceof Date) {
                target.set(name, ((Date) value).clone());
            } else {
                target.set(name, value);
            }
        }
    }

    private static DynamicObject addRow(DynamicObjectCollection rows, DynamicObject row) {
        rows.add(row);
        return row;
    }
}
