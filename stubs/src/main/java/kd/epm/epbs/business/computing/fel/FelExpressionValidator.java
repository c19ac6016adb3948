/*
 * Splits the text into tokens, then checks it by descent through logical, compare, additive, term
 * and unary. Each level calls the next one down, and compare allows at most one comparison in a
 * row. For example, "a > 1 > 2" stops at the second ">", and "公式在“>”处有语法错误。" is the resulting
 * message. Every thrown IllegalArgumentException becomes an invalid result carrying its message.
 * Called names are not checked, and a call may take zero or more arguments.
 */
package kd.epm.epbs.business.computing.fel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the base library's formula check: numbers, strings, identifiers, + - * / %,
 * comparisons, && || !, parentheses and function calls; an identifier that is not called must be
 * one of the variables.
 */
public class FelExpressionValidator {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|('[^']*'|\"[^\"]*\")|([A-Za-z_$\\u4e00-\\u9fa5][\\w.$\\u4e00-\\u9fa5]*)|(==|!=|>=|<=|&&|\\|\\||[-+*/%()<>=!,]))");
    private static final List<String> COMPARE = Arrays.asList("==", "!=", ">=", "<=", ">", "<", "=");
    private final List<String[]> tokens = new ArrayList<>();
    private final Set<String> variables;
    private int pos;

    private FelExpressionValidator(Set<String> variables) {
        this.variables = variables;
    }

    public static ValidationResult validateExpression(String expr, Set<String> variables) {
        if (expr == null || expr.trim().isEmpty()) {
            return new ValidationResult(false, ResManager.loadKDString("公式不能为空。", "FelExpressionValidator_0", "epm-epbs-business"));
        }
        FelExpressionValidator v = new FelExpressionValidator(variables);
        try {
            v.tokenize(expr.trim());
            v.logical();
            if (v.pos < v.tokens.size()) {
                throw v.unexpected();
            }
            return new ValidationResult(true, null);
        } catch (IllegalArgumentException e) {
            return new ValidationResult(false, e.getMessage());
        }
    }

    private void tokenize(String expr) {
        Matcher m = TOKEN.matcher(expr);
        int at = 0;
        while (at < expr.length()) {
            if (!m.find(at) || m.start() != at || m.end() == at) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("公式中的“%s”无法识别。",
                        "FelExpressionValidator_1", "epm-epbs-business"), expr.substring(at).trim()));
            }
            for (int g = 1; g <= 4; g++) {
                if (m.group(g) != null) {
                    tokens.add(new String[]{String.valueOf(g), m.group(g)});
                }
            }
            at = m.end();
            while (at < expr.length() && Character.isWhitespace(expr.charAt(at))) {
                at++;
            }
        }
    }

    private boolean accept(String... ops) {
        if (pos < tokens.size() && "4".equals(tokens.get(pos)[0]) && Arrays.asList(ops).contains(tokens.get(pos)[1])) {
            pos++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException unexpected() {
        if (pos >= tokens.size()) {
            return new IllegalArgumentException(ResManager.loadKDString("公式不完整。", "FelExpressionValidator_2", "epm-epbs-business"));
        }
        return new IllegalArgumentException(String.format(ResManager.loadKDString("公式在“%s”处有语法错误。",
                "FelExpressionValidator_3", "epm-epbs-business"), tokens.get(pos)[1]));
    }

    private void logical() {
        do {
            compare();
        } while (accept("&&", "||"));
    }

    private void compare() {
        additive();
        if (accept(COMPARE.toArray(new String[0]))) {
            additive();
        }
    }

    private void additive() {
        do {
            term();
        } while (accept("+", "-"));
    }

    private void term() {
        do {
            unary();
        } while (accept("*", "/", "%"));
    }

    private void unary() {
        if (accept("-", "+", "!")) {
            unary();
            return;
        }
        if (accept("(")) {
            logical();
            if (!accept(")")) {
                throw unexpected();
            }
            return;
        }
        if (pos >= tokens.size() || "4".equals(tokens.get(pos)[0])) {
            throw unexpected();
        }
        String[] t = tokens.get(pos++);
        if (!"3".equals(t[0])) {
            return;
        }
        if (accept("(")) {
            if (!accept(")")) {
                do {
                    logical();
                } while (accept(","));
                if (!accept(")")) {
                    throw unexpected();
                }
            }
        } else if (variables == null || !variables.contains(t[1])) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("变量“%s”不存在。",
                    "FelExpressionValidator_4", "epm-epbs-business"), t[1]));
        }
    }

    /** Stand-in for the base library's check result. */
    public static class ValidationResult {
        private final boolean valid;
        private final String message;

        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }
    }
}
