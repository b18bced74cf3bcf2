/* Stand-in for the host platform: the type of a main entity (a bill, a base data, ...) built from its metadata. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;

public class MainEntityType extends EntityType {

    private String appId;
    private String dbRouteKey;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** This entity and all its entries (nested ones too), by name; the main entity first. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) prop).getItemType(), entities);
            }
        }
    }

    /** The fields of this entity and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> field : entity.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /** The name of the main organization field, or null when the entity has none. */
    public String getMainOrg() {
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof MainOrgProp) {
                return prop.getName();
            }
        }
        return null;
    }

    /** Adds a collection property (e.g. a multi base data field) to the entity. */
    public void registerCollectionProperty(DynamicProperty property) {
        addProperty(property);
    }
}
