/* Stand-in for the host platform: a flexible (auxiliary) field, a base data field bound to another field. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    private String basePropertyKey;

    /** The name of the field this flex field belongs to. */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
