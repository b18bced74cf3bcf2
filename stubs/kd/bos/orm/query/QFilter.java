/*
 * Stand-in for the host platform: a query condition "property cp value" with nested conditions joined by AND / OR.
 * The nests apply left to right: a.and(b).or(c) means (a AND b) OR c. The stand-in store evaluates it against
 * DynamicObjects (kd.bos.orm.impl.StoreQuery); toString is the expression DataSet.filter reads back.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A nested condition and the operator ("AND" / "OR") that joins it to what comes before. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Adds the filter with AND and returns this filter. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds the filter with OR and returns this filter. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    /** The nested conditions; with recursive true also the nests of the nests, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    /** A deep copy: later and/or calls on either one leave the other unchanged. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, copyValue(value));
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).clone();
        }
        return value;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSONObject.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", valueToJson(value));
        JSONArray nestArray = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest.getOp());
            n.put("filter", nest.getFilter().toJson());
            nestArray.add(n);
        }
        json.put("nests", nestArray);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"),
                valueFromJson(json.get("value")));
        JSONArray nestArray = json.getJSONArray("nests");
        if (nestArray != null) {
            for (int i = 0; i < nestArray.size(); i++) {
                JSONObject n = nestArray.getJSONObject(i);
                filter.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("filter"))));
            }
        }
        return filter;
    }

    /** Values keep their kind: {"t": "long" | "int" | "decimal" | "date" | "bool" | "string" | "list", "v": ...}. */
    private static Object valueToJson(Object value) {
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : java.util.Arrays.asList((Object[]) value);
            JSONArray array = new JSONArray();
            for (Object item : items) {
                array.add(valueToJson(item));
            }
            json.put("t", "list");
            json.put("v", array);
        } else if (value instanceof Long) {
            json.put("t", "long");
            json.put("v", value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            json.put("t", "int");
            json.put("v", ((Number) value).intValue());
        } else if (value instanceof Number) {
            json.put("t", "decimal");
            json.put("v", value.toString());
        } else if (value instanceof Date) {
            json.put("t", "date");
            json.put("v", ((Date) value).getTime());
        } else if (value instanceof Boolean) {
            json.put("t", "bool");
            json.put("v", value);
        } else if (value instanceof DynamicObject) {
            return valueToJson(((DynamicObject) value).getPkValue());
        } else {
            json.put("t", "string");
            json.put("v", value.toString());
        }
        return json;
    }

    private static Object valueFromJson(Object json) {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject obj = (JSONObject) json;
        String type = obj.getString("t");
        if ("list".equals(type)) {
            List<Object> list = new ArrayList<>();
            JSONArray array = obj.getJSONArray("v");
            for (int i = 0; i < array.size(); i++) {
                list.add(valueFromJson(array.get(i)));
            }
            return list;
        } else if ("long".equals(type)) {
            return obj.getLong("v");
        } else if ("int".equals(type)) {
            return obj.getInteger("v");
        } else if ("decimal".equals(type)) {
            return new BigDecimal(obj.getString("v"));
        } else if ("date".equals(type)) {
            return new Date(obj.getLongValue("v"));
        } else if ("bool".equals(type)) {
            return obj.getBoolean("v");
        }
        return obj.getString("v");
    }

    /**
     * The condition as an expression, e.g. {@code number = 'A01' AND (id in (1,2) OR name like '%x%')}.
     * Strings are single-quoted with '' for a quote, dates are 'yyyy-MM-dd HH:mm:ss.SSS', booleans 1 / 0.
     * AND binds tighter than OR; parentheses keep the left-to-right meaning of the nests.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(atomText());
        boolean endsWithOr = false;
        for (QFilterNest nest : nests) {
            QFilter child = nest.getFilter();
            String childText = child.nests.isEmpty() ? child.atomText() : "(" + child + ")";
            boolean isOr = "OR".equalsIgnoreCase(nest.getOp());
            if (!isOr && endsWithOr) {
                text.insert(0, '(').append(')');
            }
            text.append(isOr ? " OR " : " AND ").append(childText);
            endsWithOr = isOr;
        }
        return text.toString();
    }

    private String atomText() {
        String op = cp == null ? "=" : cp.trim();
        String lower = op.toLowerCase();
        if ("is null".equals(lower) || "is not null".equals(lower)) {
            return property + " " + lower;
        }
        if ("in".equals(lower) || "not in".equals(lower)) {
            StringBuilder text = new StringBuilder(property).append(' ').append(lower).append(" (");
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                    : java.util.Collections.singletonList(value);
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    text.append(',');
                }
                text.append(literal(item));
                first = false;
            }
            return text.append(')').toString();
        }
        return property + " " + op + " " + literal(value);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            return literal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Number) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
