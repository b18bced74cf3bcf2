/* Stand-in for the host platform: a text field held once per language; its value is a LocaleString. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
