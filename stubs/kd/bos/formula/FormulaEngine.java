/*
 * Stand-in for the host platform: evaluates a formula against variable values. The formula may be
 * a filter expression ("org.id in (1,2) and status = 'C'", the form data rules take) or an Excel
 * style formula ("IF(amount > 100, 'big', 'small')"):
 *   literals: numbers, 'text' or "text", true, false, null;
 *   variables: names or dotted paths ("org.id", "$name$"), read from the map (a path also walks
 *     into maps and data objects); an unknown variable is null;
 *   operators, loosest first: or ||; and &&; not !; = == <> != < > <= >=, [not] in (..),
 *     [not] like (% and _), is [not] null, [not] between .. and ..; & (joins text);
 *     + - (numbers, else + joins text); * / %; unary -;
 *   functions: IF AND OR NOT CONCAT CONCATENATE LEN UPPER LOWER TRIM LEFT RIGHT MID ABS ROUND MAX
 *     MIN SUM ISBLANK ISNULL TODAY NOW.
 * Numbers are computed as BigDecimal; conditions give Boolean. A malformed formula throws
 * IllegalArgumentException.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {

    public static Object execExcelFormula(String formula, Map<String, Object> vars) {
        if (formula == null) {
            throw new IllegalArgumentException("No formula");
        }
        Evaluator evaluator = new Evaluator(tokenize(formula), vars);
        Object value = evaluator.or();
        if (evaluator.pos < evaluator.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + evaluator.tokens.get(evaluator.pos).text + "' in " + formula);
        }
        return value;
    }

    private enum Kind { NUMBER, TEXT, NAME, OP }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= s.length()) {
                        throw new IllegalArgumentException("Unclosed text in " + s);
                    }
                    if (s.charAt(j) == c) {
                        if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(s.charAt(j++));
                }
                tokens.add(new Token(Kind.TEXT, sb.toString()));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token(Kind.NUMBER, s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                tokens.add(new Token(Kind.NAME, s.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) || "==".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    tokens.add(new Token(Kind.OP, two));
                    i += 2;
                } else if ("=<>(),+-*/&!%".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in " + s);
                }
            }
        }
        return tokens;
    }

    private static final class Evaluator {
        final List<Token> tokens;
        final Map<String, Object> vars;
        int pos;

        Evaluator(List<Token> tokens, Map<String, Object> vars) {
            this.tokens = tokens;
            this.vars = vars;
        }

        private boolean isOp(String op) {
            return pos < tokens.size() && tokens.get(pos).kind == Kind.OP && tokens.get(pos).text.equals(op);
        }

        private boolean isWord(String word) {
            return pos < tokens.size() && tokens.get(pos).kind == Kind.NAME && tokens.get(pos).text.equalsIgnoreCase(word);
        }

        private boolean isWordAt(int at, String word) {
            return at < tokens.size() && tokens.get(at).kind == Kind.NAME && tokens.get(at).text.equalsIgnoreCase(word);
        }

        private void expect(String op) {
            if (!isOp(op)) {
                throw new IllegalArgumentException("Expected '" + op + "'");
            }
            pos++;
        }

        Object or() {
            Object left = and();
            while (isOp("||") || isWord("or")) {
                pos++;
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        Object and() {
            Object left = not();
            while (isOp("&&") || isWord("and")) {
                pos++;
                Object right = not();
                left = truth(left) && truth(right);
            }
            return left;
        }

        Object not() {
            if (isOp("!") || isWord("not")) {
                pos++;
                return !truth(not());
            }
            return comparison();
        }

        Object comparison() {
            Object left = concat();
            if (pos >= tokens.size()) {
                return left;
            }
            Token t = tokens.get(pos);
            if (t.kind == Kind.OP && ("=".equals(t.text) || "==".equals(t.text) || "<>".equals(t.text)
                    || "!=".equals(t.text) || "<".equals(t.text) || ">".equals(t.text) || "<=".equals(t.text)
                    || ">=".equals(t.text))) {
                pos++;
                Object right = concat();
                switch (t.text) {
                    case "=":
                    case "==":
                        return same(left, right);
                    case "<>":
                    case "!=":
                        return !same(left, right);
                    case "<":
                        return compare(left, right) < 0;
                    case ">":
                        return compare(left, right) > 0;
                    case "<=":
                        return compare(left, right) <= 0;
                    default:
                        return compare(left, right) >= 0;
                }
            }
            boolean negate = false;
            if (isWord("not") && (isWordAt(pos + 1, "in") || isWordAt(pos + 1, "like") || isWordAt(pos + 1, "between"))) {
                negate = true;
                pos++;
            }
            if (isWord("in")) {
                pos++;
                expect("(");
                boolean found = false;
                if (!isOp(")")) {
                    found = same(left, or());
                    while (isOp(",")) {
                        pos++;
                        if (same(left, or())) {
                            found = true;
                        }
                    }
                }
                expect(")");
                return found != negate;
            }
            if (isWord("like")) {
                pos++;
                Object pattern = concat();
                boolean match = left != null && pattern != null && likeRegex(text(pattern)).matcher(text(left)).matches();
                return match != negate;
            }
            if (isWord("between")) {
                pos++;
                Object low = concat();
                if (!isWord("and")) {
                    throw new IllegalArgumentException("Expected 'and' after between");
                }
                pos++;
                Object high = concat();
                boolean inside = compare(left, low) >= 0 && compare(left, high) <= 0;
                return inside != negate;
            }
            if (isWord("is")) {
                pos++;
                boolean isNot = false;
                if (isWord("not")) {
                    isNot = true;
                    pos++;
                }
                if (!isWord("null")) {
                    throw new IllegalArgumentException("Expected 'null' after is");
                }
                pos++;
                boolean isNull = left == null || "".equals(left);
                return isNull != isNot;
            }
            return left;
        }

        Object concat() {
            Object left = additive();
            while (isOp("&")) {
                pos++;
                Object right = additive();
                left = text(left) + text(right);
            }
            return left;
        }

        Object additive() {
            Object left = multiplicative();
            while (isOp("+") || isOp("-")) {
                String op = tokens.get(pos++).text;
                Object right = multiplicative();
                if ("+".equals(op)) {
                    BigDecimal a = number(left);
                    BigDecimal b = number(right);
                    left = a != null && b != null ? (Object) a.add(b) : text(left) + text(right);
                } else {
                    left = requireNumber(left).subtract(requireNumber(right));
                }
            }
            return left;
        }

        Object multiplicative() {
            Object left = unary();
            while (isOp("*") || isOp("/") || isOp("%")) {
                String op = tokens.get(pos++).text;
                BigDecimal a = requireNumber(left);
                BigDecimal b = requireNumber(unary());
                if ("*".equals(op)) {
                    left = a.multiply(b);
                } else if ("/".equals(op)) {
                    left = a.divide(b, MathContext.DECIMAL64);
                } else {
                    left = a.remainder(b);
                }
            }
            return left;
        }

        Object unary() {
            if (isOp("-")) {
                pos++;
                return requireNumber(unary()).negate();
            }
            if (isOp("+")) {
                pos++;
                return requireNumber(unary());
            }
            return primary();
        }

        Object primary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Formula ends too early");
            }
            Token t = tokens.get(pos++);
            switch (t.kind) {
                case NUMBER:
                    return new BigDecimal(t.text);
                case TEXT:
                    return t.text;
                case OP:
                    if ("(".equals(t.text)) {
                        Object value = or();
                        expect(")");
                        return value;
                    }
                    throw new IllegalArgumentException("Unexpected '" + t.text + "'");
                default:
                    if (isOp("(")) {
                        pos++;
                        List<Object> args = new ArrayList<>();
                        if (!isOp(")")) {
                            args.add(or());
                            while (isOp(",")) {
                                pos++;
                                args.add(or());
                            }
                        }
                        expect(")");
                        return call(t.text.toUpperCase(Locale.ROOT), args);
                    }
                    if ("true".equalsIgnoreCase(t.text)) {
                        return Boolean.TRUE;
                    }
                    if ("false".equalsIgnoreCase(t.text)) {
                        return Boolean.FALSE;
                    }
                    if ("null".equalsIgnoreCase(t.text)) {
                        return null;
                    }
                    return variable(t.text);
            }
        }

        private Object variable(String name) {
            String key = name;
            while (key.startsWith("$")) {
                key = key.substring(1);
            }
            while (key.endsWith("$")) {
                key = key.substring(0, key.length() - 1);
            }
            if (vars == null) {
                return null;
            }
            if (vars.containsKey(key)) {
                return vars.get(key);
            }
            for (Map.Entry<String, Object> entry : vars.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    return entry.getValue();
                }
            }
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object head = variable(key.substring(0, dot));
                if (head != null) {
                    return walk(head, key.substring(dot + 1));
                }
                return variable(key.substring(key.lastIndexOf('.') + 1));
            }
            return null;
        }

        private Object walk(Object value, String path) {
            Object current = value;
            for (String part : path.split("\\.")) {
                if (current instanceof Map) {
                    current = ((Map<?, ?>) current).get(part);
                } else if (current instanceof DynamicObject) {
                    current = ((DynamicObject) current).get(part);
                } else {
                    return null;
                }
            }
            return current;
        }

        private Object call(String name, List<Object> args) {
            switch (name) {
                case "IF":
                    arity(name, args, 2, 3);
                    return truth(args.get(0)) ? args.get(1) : (args.size() > 2 ? args.get(2) : Boolean.FALSE);
                case "AND":
                    for (Object arg : args) {
                        if (!truth(arg)) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Object arg : args) {
                        if (truth(arg)) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    arity(name, args, 1, 1);
                    return !truth(args.get(0));
                case "CONCAT":
                case "CONCATENATE":
                    StringBuilder sb = new StringBuilder();
                    for (Object arg : args) {
                        sb.append(text(arg));
                    }
                    return sb.toString();
                case "LEN":
                    arity(name, args, 1, 1);
                    return new BigDecimal(text(args.get(0)).length());
                case "UPPER":
                    arity(name, args, 1, 1);
                    return text(args.get(0)).toUpperCase(Locale.ROOT);
                case "LOWER":
                    arity(name, args, 1, 1);
                    return text(args.get(0)).toLowerCase(Locale.ROOT);
                case "TRIM":
                    arity(name, args, 1, 1);
                    return text(args.get(0)).trim();
                case "LEFT": {
                    arity(name, args, 1, 2);
                    String s = text(args.get(0));
                    int n = args.size() > 1 ? requireNumber(args.get(1)).intValue() : 1;
                    return s.substring(0, Math.max(0, Math.min(n, s.length())));
                }
                case "RIGHT": {
                    arity(name, args, 1, 2);
                    String s = text(args.get(0));
                    int n = args.size() > 1 ? requireNumber(args.get(1)).intValue() : 1;
                    return s.substring(s.length() - Math.max(0, Math.min(n, s.length())));
                }
                case "MID": {
                    arity(name, args, 3, 3);
                    String s = text(args.get(0));
                    int start = Math.max(1, requireNumber(args.get(1)).intValue()) - 1;
                    int len = Math.max(0, requireNumber(args.get(2)).intValue());
                    return start >= s.length() ? "" : s.substring(start, Math.min(s.length(), start + len));
                }
                case "ABS":
                    arity(name, args, 1, 1);
                    return requireNumber(args.get(0)).abs();
                case "ROUND":
                    arity(name, args, 1, 2);
                    return requireNumber(args.get(0)).setScale(
                            args.size() > 1 ? requireNumber(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
                case "MAX":
                case "MIN":
                case "SUM": {
                    BigDecimal result = null;
                    for (Object arg : args) {
                        BigDecimal n = requireNumber(arg);
                        if (result == null) {
                            result = n;
                        } else if ("SUM".equals(name)) {
                            result = result.add(n);
                        } else {
                            result = "MAX".equals(name) ? result.max(n) : result.min(n);
                        }
                    }
                    return result == null ? BigDecimal.ZERO : result;
                }
                case "ISBLANK":
                case "ISNULL":
                    arity(name, args, 1, 1);
                    return args.get(0) == null || text(args.get(0)).trim().isEmpty();
                case "TODAY": {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                }
                case "NOW":
                    return new Date();
                default:
                    throw new IllegalArgumentException("Unknown function " + name);
            }
        }

        private static void arity(String name, List<Object> args, int min, int max) {
            if (args.size() < min || args.size() > max) {
                throw new IllegalArgumentException(name + " takes " + min + (min == max ? "" : " to " + max)
                        + " arguments");
            }
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return value != null;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /** The value as a number when it is one (or a text of one), else null. */
    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static BigDecimal requireNumber(Object value) {
        BigDecimal n = value == null ? BigDecimal.ZERO : number(value);
        if (n == null) {
            throw new IllegalArgumentException("Not a number: " + value);
        }
        return n;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return text(a).equals(text(b));
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            throw new IllegalArgumentException("Cannot order null");
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
