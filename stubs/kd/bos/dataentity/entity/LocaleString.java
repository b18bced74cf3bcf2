/* Stand-in for the host platform: a multi-language text, a map from language code ("zh_CN") to text. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private static final String ZH_CN = "zh_CN";
    private static final String ZH_TW = "zh_TW";

    public LocaleString() {
    }

    /** A text given in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLang() {
        return String.valueOf(Lang.get());
    }

    /** The text in the current language, else the simplified-Chinese text. */
    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        return value != null ? value : get(ZH_CN);
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get(ZH_TW);
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put(ZH_TW, value);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
