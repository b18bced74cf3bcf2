/* Stand-in for the host platform: the root entity of an entity's design metadata. */
package kd.bos.metadata.entity;

import kd.bos.metadata.perm.PermissionDimension;

public class Entity {

    private final PermissionDimension permissionDimension;

    public Entity(PermissionDimension permissionDimension) {
        this.permissionDimension = permissionDimension;
    }

    /** The permission dimension, or null when the entity declares none. */
    public PermissionDimension getPermissionDimension() {
        return permissionDimension;
    }
}
