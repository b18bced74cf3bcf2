/*
 * Stand-in for the host platform: checks telephone numbers. A number may hold digits, spaces,
 * "(", ")" and a leading "+"; for China (CN, 86, 086) it must be a mobile number (11 digits
 * starting 13-19, after an optional +86) or a fixed line (7-8 digits, or 10-12 with a leading 0 area code); elsewhere
 * 5 to 15 digits.
 */
package kd.bos.i18n.api.telephone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelephoneService {

    private static final List<String> CHINA = Arrays.asList("CN", "86", "086", "+86");

    /** {"code": "true"|"false", "message": why it is wrong, empty when it is right}. */
    public Map<String, String> verifyTelephoneNumberFormat(String number, String[] countries) {
        boolean valid = number != null && number.trim().matches("\\+?[0-9 ()]+");
        if (valid) {
            String digits = number.replaceAll("[^0-9]", "");
            boolean china = countries != null && countries.length > 0 && countries[0] != null
                    && CHINA.contains(countries[0].trim().toUpperCase());
            if (china && number.trim().startsWith("+86")) {
                digits = digits.substring(2);
            }
            valid = china ? digits.matches("1[3-9][0-9]{9}|[0-9]{7,8}|0[0-9]{9,11}") : digits.matches("[0-9]{5,15}");
        }
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(valid));
        result.put("message", valid ? "" : "电话号码格式不正确。");
        return result;
    }
}
