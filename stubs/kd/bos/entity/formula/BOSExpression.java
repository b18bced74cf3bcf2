/*
 * Stand-in for the host platform: a filter expression such as "org.id in (1,2) and status = 'C'".
 * Reads the variables (field paths) it uses and tells whether its text is well formed (quotes
 * closed, parentheses balanced).
 */
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class BOSExpression {

    private static final Set<String> WORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "in", "like", "is", "null", "true", "false", "between"));

    private final String expression;
    private final Set<String> vars = new LinkedHashSet<>();
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
        parse();
    }

    private void parse() {
        if (expression == null) {
            error = true;
            return;
        }
        int depth = 0;
        int i = 0;
        int n = expression.length();
        while (i < n) {
            char c = expression.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expression.indexOf(c, i + 1);
                if (end < 0) {
                    error = true;
                    return;
                }
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_'
                        || expression.charAt(i) == '.')) {
                    i++;
                }
                String word = expression.substring(start, i);
                if (!WORDS.contains(word.toLowerCase())) {
                    vars.add(word);
                }
            } else {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth < 0) {
                        error = true;
                        return;
                    }
                }
                i++;
            }
        }
        error = depth != 0;
    }

    public String getExpression() {
        return expression;
    }

    /** The expression text, as the formula engine takes it. */
    public String getExpr() {
        return expression;
    }

    /** The field paths the expression reads, in order of appearance. */
    public Set<String> getVars() {
        return vars;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return expression == null ? "" : expression;
    }
}
