/* Stand-in for the host platform: a language enabled for multi-language fields, its number (zh_CN) and display name. */
package kd.bos.inte.api;

public class EnabledLang {

    public String number;
    public String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
