/*
 * Stand-in for the host platform: one data object, a value map typed by its DynamicObjectType.
 * Values are read and written by property name or by a dotted path through referenced objects
 * ("createorg.id", "entity.number", "name.zh_CN"). Entries and multi base data values are
 * DynamicObjectCollections created on first read. A property that was never set reads as its
 * default (0 for long and integer fields, false for booleans, else null). Reads and writes of one
 * object are synchronized, so a shared blank object can be read (and copied) by several threads.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object this one belongs to (the bill of an entry row), or null. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** True if the type has a property of exactly this name. */
    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    /** The value of the primary key property, or null when the type has none. */
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop != null) {
            return getValue(prop);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperties().get(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof LocaleString) {
                return ((LocaleString) head).get(rest);
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private synchronized Object getValue(IDataEntityProperty prop) {
        String name = prop.getName();
        Object value = values.get(name);
        if (value != null || values.containsKey(name)) {
            return value;
        }
        if (prop instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
            values.put(name, value);
            return value;
        }
        if (prop instanceof MulBasedataProp) {
            value = new MulBasedataDynamicObjectCollection(
                    ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType(), this);
            values.put(name, value);
            return value;
        }
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDefaultValue() : null;
    }

    /** The value of the property at this position of the type's property list. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop != null) {
            setValue(prop, value);
            return;
        }
        int dot = name.indexOf('.');
        IDataEntityProperty head = dot > 0 ? type.getProperties().get(name.substring(0, dot)) : null;
        if (head != null) {
            Object headValue = get(head.getName());
            if (headValue == null && head instanceof BasedataProp && value != null) {
                headValue = ((BasedataProp) head).getComplexType().createInstance();
                setValue(head, headValue);
            }
            if (headValue instanceof DynamicObject) {
                ((DynamicObject) headValue).set(name.substring(dot + 1), value);
                return;
            }
            if (headValue instanceof LocaleString) {
                ((LocaleString) headValue).put(name.substring(dot + 1), value == null ? null : value.toString());
                return;
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private synchronized void setValue(IDataEntityProperty prop, Object value) {
        if (prop instanceof MuliLangTextProp && value instanceof String) {
            getLocaleString(prop.getName()).setLocaleValue((String) value);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(prop.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The multi-language text of the property; an unset one is created empty and kept. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        LocaleString text = new LocaleString();
        if (value != null) {
            text.setLocaleValue(value.toString());
        }
        if (type.getProperties().get(name) != null) {
            synchronized (this) {
                values.put(name, text);
            }
        }
        return text;
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
