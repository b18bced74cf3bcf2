/* Stand-in for the host platform: the formats a base-data cell is imported in, by the code stored in imptattr. */
package kd.hr.hies.common.enu;

public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
