/*
 * Stand-in for the host platform: the model of a page, a DynamicObject of the page's entity type. setValue
 * fires propertyChanged on the page's plug-ins (not between beginInit and endInit). A base data field set
 * to a primary key gets the stored object; a multi base data field set to primary keys (an array or a
 * collection) gets one row per key.
 */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.impl.MemoryStore;

public class FormModel implements IDataModel {

    private final FormView view;

    private final MainEntityType entityType;

    private DynamicObject dataEntity;

    private int initDepth;

    private final Map<String, Object> contextVariables = new HashMap<>();

    public FormModel(FormView view, MainEntityType entityType) {
        this.view = view;
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void createNewData() {
        dataEntity = entityType.createInstance();
    }

    /** The value of a header field; null while the page has no data. */
    @Override
    public Object getValue(String key) {
        return dataEntity == null ? null : dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty prop = entityType.getProperties().get(key);
        if (prop == null) {
            throw new IllegalArgumentException("Page " + view.getPageId() + ": entity " + entityType.getName()
                    + " has no field " + key);
        }
        if (dataEntity == null) {
            createNewData();
        }
        if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            setMulBasedata((MulBasedataProp) prop, value);
        } else if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            dataEntity.set(key, MemoryStore.load(((BasedataProp) prop).getBaseEntityId(), value));
        } else {
            dataEntity.set(key, value);
        }
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, prop);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private void setMulBasedata(MulBasedataProp prop, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(prop.getName());
        rows.clear();
        Collection<?> pks = value == null ? null
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : Arrays.asList(value);
        if (pks == null) {
            return;
        }
        for (Object pk : pks) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid_id", pk);
            row.set("fbasedataid", MemoryStore.load(prop.getBaseEntityId(), pk));
        }
    }

    /** Empties the rows of an entry. */
    @Override
    public void deleteEntryData(String entryKey) {
        if (dataEntity != null) {
            ((DynamicObjectCollection) dataEntity.get(entryKey)).clear();
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }
}
