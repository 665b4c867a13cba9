// Stands in for the platform's QFilter: a condition on a property path, joined with and/or, evaluated on objects in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** A constant condition ("1=1", "1=0") when not null. */
    private final Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, constantOf(property, cp, value));
    }

    /** A number on the left ("1", "=", 1) compares two constants, as in SQL; else null. */
    private static Boolean constantOf(String property, String cp, Object value) {
        if (property == null || !property.trim().matches("\\d+") || value == null || !"=".equals(cp == null ? "=" : cp.trim())) {
            return null;
        }
        return property.trim().equals(String.valueOf(value).trim());
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        this.constant = constant;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, constant);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /**
     * A filter from an expression such as "a >= ? and b < ?" (parameters in order), "1=1" or
     * "1=0". Terms are joined with and/or, read from left to right.
     */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int paramIndex = 0;
        for (String part : parts) {
            String term = part.trim();
            String joint = "and";
            String lower = term.toLowerCase(Locale.ROOT);
            if (result != null && (lower.startsWith("and ") || lower.startsWith("or "))) {
                joint = lower.startsWith("and ") ? "and" : "or";
                term = term.substring(joint.length()).trim();
            }
            QFilter filter;
            String compact = term.replace(" ", "");
            if (compact.matches("(\\d+)=(\\d+)")) {
                String[] sides = compact.split("=");
                filter = new QFilter(null, "=", null, sides[0].equals(sides[1]));
            } else {
                java.util.regex.Matcher m = Pattern
                        .compile("(?i)^([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(.*)$")
                        .matcher(term);
                if (!m.matches()) {
                    throw new IllegalArgumentException("unsupported filter expression: " + expression);
                }
                String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
                String rest = m.group(3).trim();
                Object operand = null;
                if (rest.equals("?")) {
                    operand = params != null && paramIndex < params.length ? params[paramIndex++] : null;
                } else if (rest.startsWith("'") && rest.endsWith("'") && rest.length() >= 2) {
                    operand = rest.substring(1, rest.length() - 1);
                } else if (!rest.isEmpty()) {
                    operand = rest.matches("-?\\d+") ? Long.valueOf(rest) : rest;
                }
                filter = new QFilter(m.group(1), op, operand);
            }
            if (result == null) {
                result = filter;
            } else if ("and".equals(joint)) {
                result.and(filter);
            } else {
                result.or(filter);
            }
        }
        return result;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("c", cp);
        json.put("v", value);
        json.put("k", constant);
        JSONArray array = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject item = new JSONObject(true);
            item.put("o", nest[0]);
            item.put("f", ((QFilter) nest[1]).toJson());
            array.add(item);
        }
        json.put("n", array);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), json.get("v"), json.getBoolean("k"));
        JSONArray array = json.getJSONArray("n");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                filter.nests.add(new Object[]{item.getString("o"), fromJson(item.getJSONObject("f"))});
            }
        }
        return filter;
    }

    /** True when the object (and the entry rows bound to their entry names) meets this filter. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> boundRows) {
        boolean result = testSelf(obj, boundRows);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                result = result && other.test(obj, boundRows);
            } else {
                result = result || other.test(obj, boundRows);
            }
        }
        return result;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, Collections.<String, DynamicObject>emptyMap());
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> boundRows) {
        if (constant != null) {
            return constant;
        }
        List<Object> found = ORM.valuesAt(obj, property, boundRows);
        for (Object actual : found) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        Object left = plain(actual);
        if (left == null && !cp.startsWith("is") && containsZero(value)) {
            // an empty reference or number is stored as 0
            left = 0L;
        } else if (left == null && !cp.startsWith("is") && containsBlank(value)) {
            // an empty text is stored blank
            left = "";
        }
        switch (cp) {
            case "=":
            case "==":
                return left != null && compare(left, value) == 0;
            case "!=":
            case "<>":
                return left == null ? value != null : compare(left, value) != 0;
            case ">":
                return left != null && value != null && compare(left, value) > 0;
            case ">=":
                return left != null && value != null && compare(left, value) >= 0;
            case "<":
                return left != null && value != null && compare(left, value) < 0;
            case "<=":
                return left != null && value != null && compare(left, value) <= 0;
            case "in":
                return left != null && inValues(left);
            case "not in":
                return left == null || !inValues(left);
            case "like":
                return left != null && likeMatches(left.toString(), String.valueOf(value));
            case "not like":
                return left == null || !likeMatches(left.toString(), String.valueOf(value));
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "ftlike":
                if (left == null || value == null) {
                    return false;
                }
                for (String word : String.valueOf(value).split("[,\\s]+")) {
                    if (!word.isEmpty() && left.toString().contains(word)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static boolean containsZero(Object value) {
        for (Object each : asList(value)) {
            if (each instanceof Number && ((Number) each).doubleValue() == 0d) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsBlank(Object value) {
        for (Object each : asList(value)) {
            if (each instanceof String && ((String) each).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean inValues(Object left) {
        for (Object each : asList(value)) {
            if (each != null && compare(left, each) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean likeMatches(String text, String pattern) {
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
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** Compares two values: numbers by value, dates by time, booleans with 1/0, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (isDate(a) || isDate(b)) {
            Long ta = time(a);
            Long tb = time(b);
            if (ta != null && tb != null) {
                return Long.compare(ta, tb);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        String ta = a.toString();
        String tb = b.toString();
        if (ta.trim().isEmpty() && tb.trim().isEmpty()) {
            // blank texts are equal, as a stored blank is
            return 0;
        }
        return ta.compareTo(tb);
    }

    private static boolean isDate(Object v) {
        return v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime;
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String text = ((String) v).trim();
            try {
                if (text.length() <= 10) {
                    return time(LocalDate.parse(text));
                }
                return time(LocalDateTime.parse(text.replace(' ', 'T')));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String text = v.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(constant != null && property == null ? (constant ? "1=1" : "1=0") : property + " " + cp + " "
                + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
