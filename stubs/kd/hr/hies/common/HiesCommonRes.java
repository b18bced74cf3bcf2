/* Stand-in for the host platform: the resource keys of the app layer's shared texts. */
package kd.hr.hies.common;

public enum HiesCommonRes {
    TemplateSaveValidator_1,
    TemplateSaveValidator_2;

    /** The key the text is loaded under: the constant's name. */
    public String resId() {
        return name();
    }
}
