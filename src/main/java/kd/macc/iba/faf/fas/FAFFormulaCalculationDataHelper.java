/*
 * Parses, translates and calculates index formulas: the four arithmetic operations on numbers,
 * brackets and references written as identifiers or [codes] (index numbers in a composite index,
 * measure numbers in a base index's aggregation). A missing value counts as 0 and a division by
 * zero gives an empty result; the index model, the formula editor and the index test report use it.
 */
package kd.macc.iba.faf.fas;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 指标公式的解析、翻译与计算
 * <p>
 * 公式是四则运算表达式：数字、+ - * /、括号，引用用标识符（字母、数字、下划线、点）或方括号括起的编码，
 * 如 "netprofit/revenue*100" 或 "[NP-01]/[REV-01]"。复合指标公式引用指标编码，
 * 基础指标的聚合公式引用度量编码。计算时缺值按 0 处理，除数为 0 时结果为空。
 * </p>
 */
public class FAFFormulaCalculationDataHelper {

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private FAFFormulaCalculationDataHelper() {
    }

    /**
     * 把公式中引用的指标编码翻译为指标名称（同一分析体系内），找不到的编码原样保留；空公式返回空串
     */
    public static String translateFormulaExpression(String formula, Long systemId) {
        if (StringUtils.isBlank(formula)) {
            return "";
        }
        // SPACE tokens are kept in this list, so the translated text keeps the formula's original
        // spacing and operators.
        List<Token> tokens = tokenize(formula);
        Set<String> refs = new LinkedHashSet<>();
        for (Token token : tokens) {
            if (token.type == TokenType.REF) {
                refs.add(token.text);
            }
        }
        Map<String, String> names = new HashMap<>(refs.size());
        if (!refs.isEmpty()) {
            QFilter filter = new QFilter("number", "in", new ArrayList<>(refs));
            // A null or 0 systemId drops the system condition, so codes are looked up across all
            // systems.
            if (systemId != null && systemId != 0L) {
                filter = filter.and(new QFilter("system", "=", systemId));
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(FAFIndexConstants.ENTITY_INDEX, "number,name",
                    filter.toArray());
            for (DynamicObject row : rows) {
                names.put(row.getString("number"), row.getString("name"));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Token token : tokens) {
            if (token.type == TokenType.REF) {
                String name = names.get(token.text);
                // A found code becomes "[name]". An unknown code is written bare if it is a valid
                // identifier, and otherwise inside restored brackets, because tokenize dropped
                // them. For example, "[NP-01] / revenue", with only NP-01 found under the name
                // 净利润, gives "[净利润] / revenue".
                sb.append(name == null ? (isIdentifier(token.text) ? token.text : "[" + token.text + "]")
                        : "[" + name + "]");
            } else {
                sb.append(token.text);
            }
        }
        return sb.toString();
    }

    /**
     * 公式引用的编码，按出现顺序
     */
    public static Set<String> getReferences(String formula) {
        Set<String> refs = new LinkedHashSet<>();
        if (StringUtils.isBlank(formula)) {
            return refs;
        }
        // Both bare identifiers and bracketed codes count, with bracket contents trimmed. A code
        // that repeats is listed once, at its first place.
        for (Token token : tokenize(formula)) {
            if (token.type == TokenType.REF) {
                refs.add(token.text);
            }
        }
        return refs;
    }

    /**
     * 按引用的取值计算公式；缺值按 0，除数为 0 时返回 null
     *
     * @param scale 除法保留的小数位数
     */
    public static BigDecimal calculate(String formula, Map<String, BigDecimal> values, int scale) {
        if (StringUtils.isBlank(formula)) {
            return null;
        }
        Parser parser = new Parser(tokenize(formula), values, scale);
        BigDecimal result = parser.expression();
        // The parser stops at the first token it cannot continue with. Leftover tokens, as in
        // "(1+2))" or "1 2", therefore mean a syntax error and not a partial result.
        if (parser.pos < parser.tokens.size()) {
            throw syntaxError(formula);
        }
        return result;
    }

    private static boolean isIdentifier(String text) {
        // This is the same character rule that tokenize uses for a bare reference: a letter or
        // underscore first, then letters, digits, underscores or dots.
        if (text.isEmpty() || !(Character.isLetter(text.charAt(0)) || text.charAt(0) == '_')) {
            return false;
        }
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    private static KDBizException syntaxError(String formula) {
        return new KDBizException(String.format(ResManager.loadKDString("公式“%s”有语法错误。",
                "FAFFormulaCalculationDataHelper_0", "macc-iba-common"), formula));
    }

    private enum TokenType {
        /**
         * SPACE tokens exist only so that translateFormulaExpression can copy whitespace back;
         * Parser drops them.
         */
        NUMBER, REF, OP, SPACE
    }

    private static class Token {
        private final TokenType type;
        private final String text;

        Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static List<Token> tokenize(String formula) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int len = formula.length();
        while (i < len) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                int start = i;
                while (i < len && Character.isWhitespace(formula.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(TokenType.SPACE, formula.substring(start, i)));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(formula.charAt(i + 1)))) {
                int start = i;
                while (i < len && (Character.isDigit(formula.charAt(i)) || formula.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(TokenType.NUMBER, formula.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < len && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_'
                        || formula.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(TokenType.REF, formula.substring(start, i)));
            } else if (c == '[') {
                // The bracket closes at the first ']' after it, and an unclosed one is a syntax
                // error. The contents are trimmed, so "[ NP-01 ]" refers to "NP-01", and "[]" is
                // an empty reference that evaluates to 0.
                int end = formula.indexOf(']', i);
                if (end < 0) {
                    throw syntaxError(formula);
                }
                tokens.add(new Token(TokenType.REF, formula.substring(i + 1, end).trim()));
                i = end + 1;
            } else if ("+-*/()".indexOf(c) >= 0) {
                tokens.add(new Token(TokenType.OP, String.valueOf(c)));
                i++;
            } else {
                // Any other character, such as '%' or ',', makes the whole formula a syntax error.
                throw syntaxError(formula);
            }
        }
        return tokens;
    }

    /**
     * 递归下降求值：expression = term {(+|-) term}; term = factor {(*|/) factor};
     * factor = [-] (number | ref | "(" expression ")")。空值（除数为 0）向上传递为空。
     */
    private static class Parser {
        private final List<Token> tokens;
        private final Map<String, BigDecimal> values;
        private final int scale;
        /**
         * pos is the index of the next unread token. It is shared by expression, term and factor,
         * and each consumed token advances it.
         */
        private int pos;

        Parser(List<Token> tokens, Map<String, BigDecimal> values, int scale) {
            this.tokens = new ArrayList<>(tokens.size());
            for (Token token : tokens) {
                if (token.type != TokenType.SPACE) {
                    this.tokens.add(token);
                }
            }
            this.values = values;
            this.scale = scale;
        }

        private boolean isOp(String op) {
            return pos < tokens.size() && tokens.get(pos).type == TokenType.OP && tokens.get(pos).text.equals(op);
        }

        BigDecimal expression() {
            BigDecimal left = term();
            // Once a term is null, the remaining terms are still parsed, so that pos moves past
            // them, but nothing more is added. For example, "1/0+5" gives null, not 5.
            boolean isNull = left == null;
            while (isOp("+") || isOp("-")) {
                String op = tokens.get(pos++).text;
                BigDecimal right = term();
                if (isNull || right == null) {
                    isNull = true;
                    continue;
                }
                left = "+".equals(op) ? left.add(right) : left.subtract(right);
            }
            return isNull ? null : left;
        }

        BigDecimal term() {
            BigDecimal left = factor();
            boolean isNull = left == null;
            while (isOp("*") || isOp("/")) {
                String op = tokens.get(pos++).text;
                BigDecimal right = factor();
                if (isNull || right == null) {
                    isNull = true;
                    continue;
                }
                if ("*".equals(op)) {
                    left = left.multiply(right);
                } else if (right.signum() == 0) {
                    isNull = true;
                } else {
                    // Each division is rounded to scale with HALF_UP, while + - * keep full
                    // precision. With scale 2, "1/3*3" is 0.33*3 = 0.99.
                    left = left.divide(right, scale, RoundingMode.HALF_UP);
                }
            }
            return isNull ? null : left;
        }

        BigDecimal factor() {
            // Running out of tokens where a value is expected, as in "1+" or "()", raises the
            // incomplete-formula message.
            if (pos >= tokens.size()) {
                throw new KDBizException(ResManager.loadKDString("公式不完整。", "FAFFormulaCalculationDataHelper_1",
                        "macc-iba-common"));
            }
            // A sign is parsed inside factor, so it binds tighter than * and /, and signs can
            // stack: "--2" is 2 and "-a*b" is (-a)*b.
            if (isOp("-")) {
                pos++;
                BigDecimal value = factor();
                return value == null ? null : value.negate();
            }
            if (isOp("+")) {
                pos++;
                return factor();
            }
            Token token = tokens.get(pos++);
            if (token.type == TokenType.NUMBER) {
                return new BigDecimal(token.text);
            }
            if (token.type == TokenType.REF) {
                BigDecimal value = values.get(token.text);
                // A reference with no entry in values counts as 0.
                return value == null ? BigDecimal.ZERO : value;
            }
            if ("(".equals(token.text)) {
                BigDecimal value = expression();
                // "(1+2" ends here and raises the bracket-mismatch message.
                if (!isOp(")")) {
                    throw new KDBizException(ResManager.loadKDString("公式括号不匹配。", "FAFFormulaCalculationDataHelper_2",
                            "macc-iba-common"));
                }
                pos++;
                return value;
            }
            // A token that cannot start a value, such as ")" or "*" in "1+*2", is reported with
            // its text.
            throw new KDBizException(String.format(ResManager.loadKDString("公式中“%s”的位置不正确。",
                    "FAFFormulaCalculationDataHelper_3", "macc-iba-common"), token.text));
        }
    }
}
