/* Stand-in for the host platform: converts simplified Chinese text to traditional Chinese with ICU's transliterator. */
package kd.bos.lang;

import com.ibm.icu.text.Transliterator;

public class STConverter {

    private static final Transliterator SIMPLIFIED_TO_TRADITIONAL = Transliterator.getInstance("Simplified-Traditional");

    public static String sc2tc(String text) {
        return text == null ? null : SIMPLIFIED_TO_TRADITIONAL.transliterate(text);
    }
}
