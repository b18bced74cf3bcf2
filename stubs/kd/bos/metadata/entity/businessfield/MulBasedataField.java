/* Stand-in for the host platform: the design metadata of a multi base data field (the base data it refers to). */
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
