/* Stand-in for the host platform: the templates a history-model entity inherits from, by template entity number. */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    LINETIMESEQ_TPL("linetimeseqtpl"),
    NONLINETIMESEQ_TPL("nonlinetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
