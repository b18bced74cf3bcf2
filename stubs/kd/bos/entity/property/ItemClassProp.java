/* Stand-in for the host platform: a base data field whose referenced entity is chosen by a type field of the same entity. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    /** The name of the ItemClassTypeProp field that says which entity is referenced. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
