/* Stand-in for the host platform: a text held once per language (keys like "zh_CN", "en_US"). */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /** The text in the current language. */
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);

    void setItem(String lang, String value);
}
