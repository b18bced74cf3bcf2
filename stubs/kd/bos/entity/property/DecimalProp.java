/*
 * Stand-in for the host platform: a decimal field with precision (all digits), scale (decimal
 * digits) and an optional value range written as an interval: "[0,100]", "(0,)", "[,1000)".
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int precision;
    private int scale;
    private String dataScope;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The value range as an interval, or null for no range. */
    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    /** True when the value lies in the data scope (always true without a scope or for a non-number). */
    public boolean checkScope(Object value) {
        String scope = dataScope == null ? "" : dataScope.trim();
        if (scope.length() < 2 || value == null) {
            return true;
        }
        BigDecimal number;
        try {
            number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return true;
        }
        boolean lowClosed = scope.charAt(0) == '[';
        boolean highClosed = scope.charAt(scope.length() - 1) == ']';
        String[] bounds = scope.substring(1, scope.length() - 1).split(",", -1);
        String low = bounds[0].trim();
        String high = bounds.length > 1 ? bounds[1].trim() : "";
        if (!low.isEmpty()) {
            int c = number.compareTo(new BigDecimal(low));
            if (c < 0 || c == 0 && !lowClosed) {
                return false;
            }
        }
        if (!high.isEmpty()) {
            int c = number.compareTo(new BigDecimal(high));
            if (c > 0 || c == 0 && !highClosed) {
                return false;
            }
        }
        return true;
    }

    /** "12.5%" gives "0.125". */
    public static String percentToDoubleString(String percent) {
        String number = percent.trim();
        if (number.endsWith("%")) {
            number = number.substring(0, number.length() - 1).trim();
        }
        return new BigDecimal(number.replace(",", "")).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
