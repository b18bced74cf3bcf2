/*
 * Stand-in for the host platform: reads a filter expression of DataSet.filter into a QFilter. The expression is
 * what QFilter.toString writes: conditions "field op value" joined by AND / OR (AND binds tighter) and grouped by
 * parentheses; op is = == != <> > >= < <= like, not like, in (...), not in (...), is null, is not null; values are
 * numbers, 'quoted strings' ('' for a quote) or null; a field may also be a number ("1 = 1").
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

final class FilterParser {

    private final String text;
    private int pos;

    private FilterParser(String text) {
        this.text = text;
    }

    static QFilter parse(String expression) {
        FilterParser parser = new FilterParser(expression);
        QFilter filter = parser.orExpr();
        parser.skipSpace();
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected text");
        }
        return filter;
    }

    private QFilter orExpr() {
        QFilter filter = andExpr();
        while (keyword("or")) {
            filter.or(andExpr());
        }
        return filter;
    }

    private QFilter andExpr() {
        QFilter filter = primary();
        while (keyword("and")) {
            filter.and(primary());
        }
        return filter;
    }

    private QFilter primary() {
        if (symbol("(")) {
            QFilter filter = orExpr();
            expect(")");
            return filter;
        }
        String field = word();
        if (field == null) {
            throw error("a field was expected");
        }
        if (keyword("is")) {
            boolean not = keyword("not");
            if (!keyword("null")) {
                throw error("null was expected");
            }
            return new QFilter(field, not ? "is not null" : "is null", null);
        }
        if (keyword("not")) {
            if (keyword("in")) {
                return new QFilter(field, "not in", list());
            }
            if (keyword("like")) {
                return new QFilter(field, "not like", literal());
            }
            throw error("in or like was expected");
        }
        if (keyword("in")) {
            return new QFilter(field, "in", list());
        }
        if (keyword("like")) {
            return new QFilter(field, "like", literal());
        }
        for (String op : new String[] {">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
            if (symbol(op)) {
                return new QFilter(field, op, literal());
            }
        }
        throw error("a compare operator was expected");
    }

    private List<Object> list() {
        expect("(");
        List<Object> values = new ArrayList<>();
        if (symbol(")")) {
            return values;
        }
        do {
            values.add(literal());
        } while (symbol(","));
        expect(")");
        return values;
    }

    private Object literal() {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == '\'') {
            StringBuilder value = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '\'') {
                    if (pos < text.length() && text.charAt(pos) == '\'') {
                        value.append('\'');
                        pos++;
                    } else {
                        return value.toString();
                    }
                } else {
                    value.append(c);
                }
            }
            throw error("unclosed string");
        }
        String word = word();
        if (word == null) {
            throw error("a value was expected");
        }
        if ("null".equalsIgnoreCase(word)) {
            return null;
        }
        try {
            BigDecimal number = new BigDecimal(word);
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        } catch (NumberFormatException | ArithmeticException e) {
            throw error("a value was expected");
        }
    }

    /** A field name or number: letters, digits, _ . $ @ - (a leading -). */
    private String word() {
        skipSpace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '@'
                    || (c == '-' && pos == start)) {
                pos++;
            } else {
                break;
            }
        }
        return pos > start ? text.substring(start, pos) : null;
    }

    private boolean keyword(String word) {
        skipSpace();
        int end = pos + word.length();
        if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
                && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private boolean symbol(String symbol) {
        skipSpace();
        if (text.startsWith(symbol, pos)) {
            pos += symbol.length();
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!symbol(symbol)) {
            throw error("'" + symbol + "' was expected");
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + pos + " in filter: " + text);
    }
}
