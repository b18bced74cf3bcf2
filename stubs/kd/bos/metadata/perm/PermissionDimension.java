/* Stand-in for the host platform: how permissions apply to an entity: the data dimension field and the apps it is published to. */
package kd.bos.metadata.perm;

public class PermissionDimension {

    private final String dataDimensionField;
    private final String publishApps;

    public PermissionDimension(String dataDimensionField, String publishApps) {
        this.dataDimensionField = dataDimensionField;
        this.publishApps = publishApps;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    /** The apps as a JSON array text, e.g. ["hies"]. */
    public String getPublishApps() {
        return publishApps;
    }
}
