/* Stand-in for the host platform: the type of a DynamicObject: a name, an ordered property list and a primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private DataEntityPropertyCollection properties =
            new DataEntityPropertyCollection(new ArrayList<IDataEntityProperty>(), this, false);
    private IDataEntityType parent;
    private ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with this name, or null. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        return prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
    }

    /** Adds the property at the end and makes this type its parent. */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** A new, empty object of this type. */
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** A copy that shares the property objects but has its own property list. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(properties, copy, false);
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
