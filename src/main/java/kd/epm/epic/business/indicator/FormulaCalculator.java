/*
 * Evaluates a formula while parsing it, by recursive descent over a shared cursor. Precedence runs
 * from ||, through &&, comparison, + and -, * and /, unary minus, down to numbers, names,
 * parentheses and IF. Each level calls the next one down and then loops on its own operators, and
 * eval checks that the whole text was used. Names are looked up in the vars map.
 */
package kd.epm.epic.business.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 计算指标公式求值：数字、指标编码、+ - * / ( )、比较、&& ||、IF(条件,值1,值2)；真为 1，假为 0
 */
class FormulaCalculator {
    private final String text;
    private final Map<String, BigDecimal> vars;
    /**
     * Index of the next unread character; every parsing method moves it forward.
     */
    private int pos;

    private FormulaCalculator(String text, Map<String, BigDecimal> vars) {
        this.text = text;
        this.vars = vars;
    }

    /**
     * 求值；除数为 0 得空值，空值参与算术运算的结果也为空，参与比较或逻辑运算按假处理
     */
    static BigDecimal eval(String formula, Map<String, BigDecimal> vars) {
        FormulaCalculator calc = new FormulaCalculator(formula, vars);
        BigDecimal value = calc.or();
        // Leftover text fails: for "1 2" the error points at character 3.
        if (calc.skip() < formula.length()) {
            throw calc.error();
        }
        return value;
    }

    private KDBizException error() {
        // pos + 1 turns the zero-based cursor into a one-based position.
        return new KDBizException(String.format(ResManager.loadKDString("公式%1$s在第%2$s个字符处有误。", "FormulaCalculator_1",
                "epm-epic-business"), text, pos + 1));
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private boolean eat(String op) {
        // Skips whitespace first, so the cursor may move past spaces even when nothing matches.
        if (text.startsWith(op, skip())) {
            pos += op.length();
            return true;
        }
        return false;
    }

    private static BigDecimal bool(boolean b) {
        return b ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    private static boolean isTrue(BigDecimal v) {
        return v != null && v.signum() != 0;
    }

    private BigDecimal or() {
        BigDecimal v = and();
        while (eat("||")) {
            BigDecimal r = and();
            // Both sides are always evaluated, with no short-circuit, and the result is 1 or 0.
            v = bool(isTrue(v) || isTrue(r));
        }
        return v;
    }

    private BigDecimal and() {
        BigDecimal v = compare();
        while (eat("&&")) {
            BigDecimal r = compare();
            v = bool(isTrue(v) && isTrue(r));
        }
        return v;
    }

    private BigDecimal compare() {
        BigDecimal v = add();
        // Two-character operators are tried first so that ">=" is not read as ">" followed by "=".
        // Only one comparison is taken, so "1<2<3" leaves "<3" unread and eval rejects it.
        for (String op : new String[]{">=", "<=", "==", "!=", "<>", ">", "<", "="}) {
            if (eat(op)) {
                BigDecimal r = add();
                if (v == null || r == null) {
                    // A null on either side gives 0, even for "!=".
                    return BigDecimal.ZERO;
                }
                int c = v.compareTo(r);
                // "=" and "==" both test equality, and "!=" and "<>" both test inequality; "3>=3"
                // gives c = 0 and so 1.
                return bool(op.startsWith(">") ? (op.length() == 1 ? c > 0 : c >= 0) : op.equals("<") ? c < 0
                        : op.equals("<=") ? c <= 0 : op.equals("!=") || op.equals("<>") ? c != 0 : c == 0);
            }
        }
        return v;
    }

    private BigDecimal add() {
        // The loop makes the operators left-associative: "10-2-3" is (10-2)-3 = 5.
        BigDecimal v = mul();
        while (true) {
            if (eat("+")) {
                BigDecimal r = mul();
                v = v == null || r == null ? null : v.add(r);
            } else if (eat("-")) {
                BigDecimal r = mul();
                v = v == null || r == null ? null : v.subtract(r);
            } else {
                return v;
            }
        }
    }

    private BigDecimal mul() {
        BigDecimal v = unary();
        while (true) {
            if (eat("*")) {
                BigDecimal r = unary();
                v = v == null || r == null ? null : v.multiply(r);
            } else if (eat("/")) {
                BigDecimal r = unary();
                // Six decimals, rounded half up, with trailing zeros removed: 1/3 gives 0.333333
                // and 6/3 gives 2; a zero divisor gives null.
                v = v == null || r == null || r.signum() == 0 ? null : v.divide(r, 6, RoundingMode.HALF_UP).stripTrailingZeros();
            } else {
                return v;
            }
        }
    }

    private BigDecimal unary() {
        // The recursion allows repeated signs, so "--2" is 2 and "2--3" is 5.
        if (eat("-")) {
            BigDecimal v = unary();
            return v == null ? null : v.negate();
        }
        return primary();
    }

    private BigDecimal primary() {
        if (eat("(")) {
            BigDecimal v = or();
            if (!eat(")")) {
                throw error();
            }
            return v;
        }
        int start = skip();
        // A token is made of letters, digits, "_" and ".", so "A.B_1" is one name.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String token = text.substring(start, pos);
        if (token.isEmpty()) {
            throw error();
        }
        if (Character.isDigit(token.charAt(0))) {
            // A token that starts with a digit goes to BigDecimal, so "1a" fails with its
            // NumberFormatException rather than the formula error.
            return new BigDecimal(token);
        }
        if (eat("(")) {
            if (!"IF".equalsIgnoreCase(token)) {
                // Resetting the cursor makes the error point at the function name.
                pos = start;
                throw error();
            }
            BigDecimal[] args = new BigDecimal[3];
            for (int i = 0; i < 3; i++) {
                args[i] = or();
                if (!eat(i < 2 ? "," : ")")) {
                    throw error();
                }
            }
            // All three arguments are evaluated before choosing, so IF(x>0, a/x, 0) still runs
            // a/x, which gives null rather than failing when x is 0.
            return isTrue(args[0]) ? args[1] : args[2];
        }
        // An unknown name gives null, which then counts as empty.
        return vars.get(token);
    }
}
