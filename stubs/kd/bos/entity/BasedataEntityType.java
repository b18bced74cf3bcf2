/* Stand-in for the host platform: the type of a base data entity (referenced by base data fields). */
package kd.bos.entity;

public class BasedataEntityType extends RefEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
