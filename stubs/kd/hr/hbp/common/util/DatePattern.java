/* Stand-in for the host platform: the date patterns import cells may be written in. */
package kd.hr.hbp.common.util;

public enum DatePattern {
    YYYY("yyyy"),
    YYYY_MM("yyyy-MM"),
    YYYY_MM_DD("yyyy-MM-dd");

    private final String value;

    DatePattern(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
