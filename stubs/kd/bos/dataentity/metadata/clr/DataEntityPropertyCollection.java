/* Stand-in for the host platform: the ordered property list of an entity type, also looked up by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final IDataEntityType owner;
    private final boolean readOnly;

    public DataEntityPropertyCollection() {
        this.owner = null;
        this.readOnly = false;
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props, IDataEntityType owner,
            boolean readOnly) {
        super(props);
        this.owner = owner;
        this.readOnly = readOnly;
    }

    /** The property with this name, or null. */
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty prop : this) {
            if (name.equals(prop.getName())) {
                return prop;
            }
        }
        return null;
    }

    /** The collection properties (entries, multi base data); onlyDbProperty leaves out those not stored (dbIgnore). */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty prop : this) {
            if (prop instanceof ICollectionProperty
                    && !(onlyDbProperty && prop instanceof DynamicProperty && ((DynamicProperty) prop).isDbIgnore())) {
                list.add((ICollectionProperty) prop);
            }
        }
        return list;
    }

    @Override
    public boolean add(IDataEntityProperty prop) {
        checkWritable();
        return super.add(prop);
    }

    @Override
    public boolean addAll(Collection<? extends IDataEntityProperty> props) {
        checkWritable();
        return super.addAll(props);
    }

    @Override
    public boolean remove(Object prop) {
        checkWritable();
        return super.remove(prop);
    }

    private void checkWritable() {
        if (readOnly) {
            throw new IllegalStateException("the property collection of " + (owner == null ? "?" : owner.getName())
                    + " is read-only");
        }
    }
}
