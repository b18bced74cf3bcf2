/* Stand-in for the host platform: template types by the code stored in hies_diaetplconf.tmpltype. */
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
