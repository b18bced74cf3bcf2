/* Stand-in for the host platform: a code rule, which numbers it gives an entity's new records: prefix + a counter padded to digits. */
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String number;
    private final String prefix;
    private final int digits;

    public CodeRuleInfo(String number, String prefix, int digits) {
        this.number = number;
        this.prefix = prefix;
        this.digits = digits;
    }

    public String getNumber() {
        return number;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getDigits() {
        return digits;
    }
}
