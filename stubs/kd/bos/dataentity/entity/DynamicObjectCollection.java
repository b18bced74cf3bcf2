/* Stand-in for the host platform: the rows of an entry (or any list of DynamicObjects), a java.util.List. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Creates a row of the item type, adds it at the end and returns it. */
    public DynamicObject addNew() {
        if (itemType == null) {
            throw new IllegalStateException("the collection has no item type");
        }
        DynamicObject row = itemType.createInstance();
        row.setParent(parent);
        add(row);
        return row;
    }
}
