/*
 * Checks ValidatorUtils.checkEmailFormat on eight addresses, expecting it to append exactly the
 * malformed ones to the given list, in the order they were checked.
 */
package kd.hr.impt.core.validate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.impt.core.validate.util.ValidatorUtils;

/** The format rules that the import's format check applies to a cell. */
public class ValidatorUtilsTest {

    @Test
    public void anEmailWithDotsOrAPlusOrMoreDomainLabelsIsValidAndAMalformedOneIsNot() {
        List<String> refused = new ArrayList<>();
        for (String email : new String[] {"first.last@example.com", "first+hr@example.com",
            "hr@mail.dept.example.com", "hr@example.cn", ".first@example.com", "first..last@example.com",
            "hr@example", "hr@example.com."}) {
            ValidatorUtils.checkEmailFormat(email, refused);
        }
        // A leading dot, two dots in a row, a domain without a dot and a trailing dot are refused;
        // a dotted local part, a plus sign and subdomains pass.
        assertEquals(Arrays.asList(".first@example.com", "first..last@example.com", "hr@example", "hr@example.com."),
            refused);
    }
}
