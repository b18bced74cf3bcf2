/* Stand-in for the host platform: the design metadata of an entity; holds its root entity. */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final Entity rootEntity;

    public EntityMetadata(Entity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }
}
