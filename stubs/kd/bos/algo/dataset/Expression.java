// Stands in for the platform's DataSet expressions: parses and evaluates filter conditions and
// select/addField/orderBy/groupBy expressions over the fields of a RowMeta.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * Forms: field names (dotted names too), numbers, 'text', null, true, false; + - * / % and || ;
 * = == != <> > >= < <= ; and, or, not; x [not] in (..); x is [not] null; x [not] like 'a%';
 * x [not] between a and b; case when .. then .. else .. end; functions isnull(x) (or isnull(x, y)
 * as coalesce), ifnull, nvl, coalesce, iif, abs, round, upper, lower, trim, len/length,
 * substr/substring (1-based), concat, tostring/to_char, tolong, tointeger, todecimal, year, month, day.
 */
public final class Expression {

    private final Node root;
    private final String text;

    private Expression(String text, Node root) {
        this.text = text;
        this.root = root;
    }

    /** Parses the expression against the fields of the meta. */
    public static Expression parse(String text, RowMeta meta) {
        Parser parser = new Parser(text, meta);
        Node node = parser.parseExpr();
        if (parser.pos < parser.tokens.size()) {
            throw new AlgoException("Bad expression near '" + parser.tokens.get(parser.pos).text + "': " + text);
        }
        return new Expression(text, node);
    }

    public Object eval(Object[] values) {
        return root.eval(values);
    }

    public DataType getDataType() {
        return root.type();
    }

    /** The field index when the expression is just a field name, else -1. */
    public int getFieldIndex() {
        return root instanceof FieldNode ? ((FieldNode) root).index : -1;
    }

    @Override
    public String toString() {
        return text;
    }

    // ---- values ----

    /** Compares two values: numbers by value, dates by time, else as text; null sorts first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            a = a instanceof Boolean ? (((Boolean) a) ? 1 : 0) : a;
            b = b instanceof Boolean ? (((Boolean) b) ? 1 : 0) : b;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality in the sense of compare (1 equals 1.0 and "1"). */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return null;
        }
        Object o = DataType.BigDecimalType.convert(v);
        return o instanceof BigDecimal ? (BigDecimal) o : null;
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static DataType arithmeticType(DataType a, DataType b, String op) {
        if ("||".equals(op) || ("+".equals(op) && (a == DataType.StringType || b == DataType.StringType))) {
            return DataType.StringType;
        }
        if ("/".equals(op) || a == DataType.BigDecimalType || b == DataType.BigDecimalType
                || a == DataType.DoubleType || b == DataType.DoubleType) {
            return DataType.BigDecimalType;
        }
        if (a == DataType.IntegerType && b == DataType.IntegerType) {
            return DataType.IntegerType;
        }
        if (a.isNumber() && b.isNumber()) {
            return DataType.LongType;
        }
        return DataType.AnyType;
    }

    static Object arithmetic(String op, Object a, Object b) {
        if ("||".equals(op)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String || b instanceof String)
                && (a instanceof String && b instanceof String || number(a) == null || number(b) == null)) {
            return a.toString() + b;
        }
        if (integral(a) && integral(b) && !"/".equals(op)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r;
            switch (op) {
                case "+": r = x + y; break;
                case "-": r = x - y; break;
                case "*": r = x * y; break;
                default: r = x % y; break;
            }
            if (a instanceof Integer && b instanceof Integer) {
                return (int) r;
            }
            return r;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x == null || y == null) {
            throw new AlgoException("Not a number: " + (x == null ? a : b));
        }
        switch (op) {
            case "+": return x.add(y);
            case "-": return x.subtract(y);
            case "*": return x.multiply(y);
            case "%": return x.remainder(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    // ---- nodes ----

    private abstract static class Node {
        abstract Object eval(Object[] v);

        abstract DataType type();
    }

    private static final class Literal extends Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        Object eval(Object[] v) {
            return value;
        }

        DataType type() {
            return DataType.fromValue(value);
        }
    }

    private static final class FieldNode extends Node {
        final int index;
        final DataType type;

        FieldNode(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        Object eval(Object[] v) {
            return v[index];
        }

        DataType type() {
            return type;
        }
    }

    private static final class Binary extends Node {
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(Object[] v) {
            if ("and".equals(op)) {
                return truth(left.eval(v)) && truth(right.eval(v));
            }
            if ("or".equals(op)) {
                return truth(left.eval(v)) || truth(right.eval(v));
            }
            Object a = left.eval(v);
            Object b = right.eval(v);
            switch (op) {
                case "=":
                    return a != null && b != null && compare(a, b) == 0;
                case "!=":
                    return a != null && b != null && compare(a, b) != 0;
                case ">":
                    return a != null && b != null && compare(a, b) > 0;
                case ">=":
                    return a != null && b != null && compare(a, b) >= 0;
                case "<":
                    return a != null && b != null && compare(a, b) < 0;
                case "<=":
                    return a != null && b != null && compare(a, b) <= 0;
                default:
                    return arithmetic(op, a, b);
            }
        }

        DataType type() {
            switch (op) {
                case "+": case "-": case "*": case "/": case "%": case "||":
                    return arithmeticType(left.type(), right.type(), op);
                default:
                    return DataType.BooleanType;
            }
        }
    }

    private static boolean truth(Object o) {
        return o != null && Boolean.TRUE.equals(DataType.BooleanType.convert(o));
    }

    private static final class Not extends Node {
        final Node inner;

        Not(Node inner) {
            this.inner = inner;
        }

        Object eval(Object[] v) {
            return !truth(inner.eval(v));
        }

        DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Negate extends Node {
        final Node inner;

        Negate(Node inner) {
            this.inner = inner;
        }

        Object eval(Object[] v) {
            Object o = inner.eval(v);
            return o == null ? null : arithmetic("-", o instanceof Integer ? Integer.valueOf(0) : Long.valueOf(0), o);
        }

        DataType type() {
            return inner.type();
        }
    }

    private static final class In extends Node {
        final Node value;
        final List<Node> items;
        final boolean negate;

        In(Node value, List<Node> items, boolean negate) {
            this.value = value;
            this.items = items;
            this.negate = negate;
        }

        Object eval(Object[] v) {
            Object o = value.eval(v);
            if (o == null) {
                return false;
            }
            for (Node item : items) {
                if (same(o, item.eval(v))) {
                    return !negate;
                }
            }
            return negate;
        }

        DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class IsNull extends Node {
        final Node value;
        final boolean negate;

        IsNull(Node value, boolean negate) {
            this.value = value;
            this.negate = negate;
        }

        Object eval(Object[] v) {
            return (value.eval(v) == null) != negate;
        }

        DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Like extends Node {
        final Node value;
        final Node pattern;
        final boolean negate;

        Like(Node value, Node pattern, boolean negate) {
            this.value = value;
            this.pattern = pattern;
            this.negate = negate;
        }

        Object eval(Object[] v) {
            Object o = value.eval(v);
            Object p = pattern.eval(v);
            if (o == null || p == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : p.toString().toCharArray()) {
                if (c == '%') {
                    regex.append(".*");
                } else if (c == '_') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(o.toString()).matches() != negate;
        }

        DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Case extends Node {
        final List<Node> conditions;
        final List<Node> results;
        final Node otherwise;

        Case(List<Node> conditions, List<Node> results, Node otherwise) {
            this.conditions = conditions;
            this.results = results;
            this.otherwise = otherwise;
        }

        Object eval(Object[] v) {
            for (int i = 0; i < conditions.size(); i++) {
                if (truth(conditions.get(i).eval(v))) {
                    return results.get(i).eval(v);
                }
            }
            return otherwise == null ? null : otherwise.eval(v);
        }

        DataType type() {
            for (Node r : results) {
                DataType t = r.type();
                if (t != DataType.AnyType) {
                    return t;
                }
            }
            return otherwise == null ? DataType.AnyType : otherwise.type();
        }
    }

    private static final class Function extends Node {
        final String name;
        final List<Node> args;

        Function(String name, List<Node> args) {
            this.name = name;
            this.args = args;
        }

        private Object arg(int i, Object[] v) {
            if (i >= args.size()) {
                throw new AlgoException("Too few arguments for " + name);
            }
            return args.get(i).eval(v);
        }

        Object eval(Object[] v) {
            switch (name) {
                case "isnull":
                    if (args.size() == 1) {
                        return arg(0, v) == null;
                    }
                    return coalesce(v);
                case "ifnull":
                case "nvl":
                case "coalesce":
                    return coalesce(v);
                case "iif":
                case "if":
                    return truth(arg(0, v)) ? arg(1, v) : arg(2, v);
                case "abs": {
                    Object o = arg(0, v);
                    return o == null ? null : integral(o) ? Math.abs(((Number) o).longValue()) : number(o).abs();
                }
                case "round": {
                    Object o = arg(0, v);
                    int scale = args.size() > 1 ? ((Number) DataType.IntegerType.convert(arg(1, v))).intValue() : 0;
                    return o == null ? null : number(o).setScale(scale, RoundingMode.HALF_UP);
                }
                case "upper": {
                    Object o = arg(0, v);
                    return o == null ? null : o.toString().toUpperCase(Locale.ROOT);
                }
                case "lower": {
                    Object o = arg(0, v);
                    return o == null ? null : o.toString().toLowerCase(Locale.ROOT);
                }
                case "trim": {
                    Object o = arg(0, v);
                    return o == null ? null : o.toString().trim();
                }
                case "len":
                case "length": {
                    Object o = arg(0, v);
                    return o == null ? null : o.toString().length();
                }
                case "substr":
                case "substring": {
                    Object o = arg(0, v);
                    if (o == null) {
                        return null;
                    }
                    String s = o.toString();
                    int start = Math.max(0, ((Number) DataType.IntegerType.convert(arg(1, v))).intValue() - 1);
                    int end = args.size() > 2 ? start + ((Number) DataType.IntegerType.convert(arg(2, v))).intValue() : s.length();
                    return start >= s.length() ? "" : s.substring(start, Math.min(end, s.length()));
                }
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < args.size(); i++) {
                        Object o = arg(i, v);
                        sb.append(o == null ? "" : o);
                    }
                    return sb.toString();
                }
                case "tostring":
                case "to_char":
                case "str":
                    return DataType.StringType.convert(arg(0, v));
                case "tolong":
                    return DataType.LongType.convert(arg(0, v));
                case "tointeger":
                case "toint":
                    return DataType.IntegerType.convert(arg(0, v));
                case "todecimal":
                case "to_number":
                    return DataType.BigDecimalType.convert(arg(0, v));
                case "year":
                case "month":
                case "day": {
                    Object o = arg(0, v);
                    if (!(o instanceof Date)) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime((Date) o);
                    return "year".equals(name) ? c.get(Calendar.YEAR)
                            : "month".equals(name) ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
                }
                default:
                    throw new AlgoException("Unknown function: " + name);
            }
        }

        private Object coalesce(Object[] v) {
            for (int i = 0; i < args.size(); i++) {
                Object o = arg(i, v);
                if (o != null) {
                    return o;
                }
            }
            return null;
        }

        DataType type() {
            switch (name) {
                case "isnull":
                    return args.size() == 1 ? DataType.BooleanType : firstType();
                case "ifnull": case "nvl": case "coalesce": case "abs":
                    return firstType();
                case "iif": case "if":
                    return args.size() > 1 ? args.get(1).type() : DataType.AnyType;
                case "round": case "todecimal": case "to_number":
                    return DataType.BigDecimalType;
                case "len": case "length": case "tointeger": case "toint": case "year": case "month": case "day":
                    return DataType.IntegerType;
                case "tolong":
                    return DataType.LongType;
                default:
                    return DataType.StringType;
            }
        }

        private DataType firstType() {
            for (Node n : args) {
                if (n.type() != DataType.AnyType) {
                    return n.type();
                }
            }
            return DataType.AnyType;
        }
    }

    // ---- parser ----

    private static final class Token {
        final char kind; // n number, s string, i identifier, o operator
        final String text;

        Token(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static final class Parser {
        final List<Token> tokens = new ArrayList<>();
        final RowMeta meta;
        final String source;
        int pos;

        Parser(String text, RowMeta meta) {
            this.meta = meta;
            this.source = text;
            tokenize(text);
        }

        private void tokenize(String s) {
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
                            throw new AlgoException("Unclosed text in expression: " + s);
                        }
                        char d = s.charAt(j);
                        if (d == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    tokens.add(new Token('s', sb.toString()));
                    i = j + 1;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token('n', s.substring(i, j)));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                            || s.charAt(j) == '$' || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token('i', s.substring(i, j)));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals(">=")
                            || two.equals("<=") || two.equals("||") || two.equals("&&")) {
                        tokens.add(new Token('o', two));
                        i += 2;
                    } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                        tokens.add(new Token('o', String.valueOf(c)));
                        i++;
                    } else {
                        throw new AlgoException("Bad character '" + c + "' in expression: " + s);
                    }
                }
            }
        }

        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean isWord(String word) {
            Token t = peek();
            return t != null && t.kind == 'i' && t.text.equalsIgnoreCase(word);
        }

        private boolean isOp(String op) {
            Token t = peek();
            return t != null && t.kind == 'o' && t.text.equals(op);
        }

        private boolean isWordAt(int at, String word) {
            return at < tokens.size() && tokens.get(at).kind == 'i' && tokens.get(at).text.equalsIgnoreCase(word);
        }

        private void expectOp(String op) {
            if (!isOp(op)) {
                throw new AlgoException("Expected '" + op + "' in expression: " + source);
            }
            pos++;
        }

        private void expectWord(String word) {
            if (!isWord(word)) {
                throw new AlgoException("Expected '" + word + "' in expression: " + source);
            }
            pos++;
        }

        Node parseExpr() {
            Node left = parseAnd();
            while (isWord("or")) {
                pos++;
                left = new Binary("or", left, parseAnd());
            }
            return left;
        }

        private Node parseAnd() {
            Node left = parseNot();
            while (isWord("and") || isOp("&&")) {
                pos++;
                left = new Binary("and", left, parseNot());
            }
            return left;
        }

        private Node parseNot() {
            if (isWord("not")) {
                pos++;
                return new Not(parseNot());
            }
            return parseCompare();
        }

        private Node parseCompare() {
            Node left = parseAdd();
            Token t = peek();
            if (t == null) {
                return left;
            }
            if (t.kind == 'o' && ("=".equals(t.text) || "==".equals(t.text) || "!=".equals(t.text) || "<>".equals(t.text)
                    || ">".equals(t.text) || ">=".equals(t.text) || "<".equals(t.text) || "<=".equals(t.text))) {
                pos++;
                String op = "==".equals(t.text) ? "=" : "<>".equals(t.text) ? "!=" : t.text;
                return new Binary(op, left, parseAdd());
            }
            if (isWord("is")) {
                pos++;
                boolean negate = false;
                if (isWord("not")) {
                    pos++;
                    negate = true;
                }
                expectWord("null");
                return new IsNull(left, negate);
            }
            boolean negate = false;
            if (isWord("not") && (isWordAt(pos + 1, "in") || isWordAt(pos + 1, "like") || isWordAt(pos + 1, "between"))) {
                pos++;
                negate = true;
            }
            if (isWord("in")) {
                pos++;
                expectOp("(");
                List<Node> items = new ArrayList<>();
                if (!isOp(")")) {
                    items.add(parseExpr());
                    while (isOp(",")) {
                        pos++;
                        items.add(parseExpr());
                    }
                }
                expectOp(")");
                return new In(left, items, negate);
            }
            if (isWord("like")) {
                pos++;
                return new Like(left, parseAdd(), negate);
            }
            if (isWord("between")) {
                pos++;
                Node low = parseAdd();
                expectWord("and");
                Node high = parseAdd();
                Node between = new Binary("and", new Binary(">=", left, low), new Binary("<=", left, high));
                return negate ? new Not(between) : between;
            }
            return left;
        }

        private Node parseAdd() {
            Node left = parseMul();
            while (isOp("+") || isOp("-") || isOp("||")) {
                String op = tokens.get(pos++).text;
                left = new Binary(op, left, parseMul());
            }
            return left;
        }

        private Node parseMul() {
            Node left = parseUnary();
            while (isOp("*") || isOp("/") || isOp("%")) {
                String op = tokens.get(pos++).text;
                left = new Binary(op, left, parseUnary());
            }
            return left;
        }

        private Node parseUnary() {
            if (isOp("-")) {
                pos++;
                Node inner = parseUnary();
                if (inner instanceof Literal && ((Literal) inner).value instanceof Number) {
                    return new Literal(arithmetic("-", 0, ((Literal) inner).value));
                }
                return new Negate(inner);
            }
            if (isOp("+")) {
                pos++;
                return parseUnary();
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            Token t = peek();
            if (t == null) {
                throw new AlgoException("Unexpected end of expression: " + source);
            }
            pos++;
            if (t.kind == 'n') {
                if (t.text.contains(".")) {
                    return new Literal(new BigDecimal(t.text));
                }
                long l = Long.parseLong(t.text);
                return new Literal(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l);
            }
            if (t.kind == 's') {
                return new Literal(t.text);
            }
            if (t.kind == 'o') {
                if ("(".equals(t.text)) {
                    Node inner = parseExpr();
                    expectOp(")");
                    return inner;
                }
                throw new AlgoException("Unexpected '" + t.text + "' in expression: " + source);
            }
            String word = t.text.toLowerCase(Locale.ROOT);
            if ("null".equals(word)) {
                return new Literal(null);
            }
            if ("true".equals(word) || "false".equals(word)) {
                return new Literal(Boolean.valueOf(word));
            }
            if ("case".equals(word)) {
                List<Node> conditions = new ArrayList<>();
                List<Node> results = new ArrayList<>();
                Node otherwise = null;
                while (isWord("when")) {
                    pos++;
                    conditions.add(parseExpr());
                    expectWord("then");
                    results.add(parseExpr());
                }
                if (isWord("else")) {
                    pos++;
                    otherwise = parseExpr();
                }
                expectWord("end");
                return new Case(conditions, results, otherwise);
            }
            if (isOp("(")) {
                pos++;
                List<Node> args = new ArrayList<>();
                if (!isOp(")")) {
                    args.add(parseExpr());
                    while (isOp(",")) {
                        pos++;
                        args.add(parseExpr());
                    }
                }
                expectOp(")");
                return new Function(word, args);
            }
            int index = meta.getFieldIndex(t.text, false);
            if (index < 0) {
                throw new AlgoException("Field not found: " + t.text + " in expression: " + source);
            }
            return new FieldNode(index, meta.getField(index).getDataType());
        }
    }
}
