// Stands in for the platform's FilterBuilder: turns a FilterCondition into a QFilter (and a describing text) for an entity, refusing unknown fields, bad values and unmatched brackets.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Turns the condition's rows into tokens and parses them by recursive descent, with AND binding
 * tighter than OR, into one QFilter and a caption text. Each row adds as many brackets as its
 * bracket text holds, then its term, then "and" or "or" from its logic, where "1" or "or" means
 * OR. Unmatched brackets throw KDBizException. Field names resolve against the entity, with one
 * basedata hop for dotted names, and each resolved field is cached in the FilterObject.
 */
public class FilterBuilder {

    private static final String AND = "and";
    private static final String OR = "or";
    private static final String LEFT = "(";
    private static final String RIGHT = ")";

    private final EntityType entityType;
    private final FilterCondition condition;
    /** Rows naming a field the entity lacks are skipped rather than refused. */
    private final boolean ignoreInvalidField;
    private final FilterObject filterObject = new FilterObject();
    private QFilter qFilter;
    private final List<QFilter> rowFilters = new ArrayList<>();

    public FilterBuilder(EntityType entityType, FilterCondition condition) {
        this(entityType, condition, false);
    }

    public FilterBuilder(EntityType entityType, FilterCondition condition, boolean ignoreInvalidField) {
        this.entityType = entityType;
        this.condition = condition == null ? new FilterCondition() : condition;
        this.ignoreInvalidField = ignoreInvalidField;
        if (entityType instanceof EntityType && !entityType.isUntyped()) {
            for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
                filterObject.getAllFilterFields().put(entry.getKey(), new FilterField(entry.getKey(), entry.getValue(), null));
            }
        }
        for (SimpleFilterRow row : this.condition.getFilterRow()) {
            FilterField field = resolveField(row.getFieldName());
            if (field != null) {
                filterObject.getAllFilterFields().put(row.getFieldName(), field);
            }
        }
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The filter of each row that sets a condition, in row order, as buildFilter made them. */
    public List<QFilter> getQFilters() {
        return rowFilters;
    }

    /**
     * Builds the QFilter of the condition (null when no row sets a condition) and the filter text.
     * The flag asks for the user's data permission as well, which the stand-in has none of.
     */
    public void buildFilter(boolean withPermission) {
        List<Object> tokens = new ArrayList<>();
        rowFilters.clear();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int j = 0; j < count(row.getLeftBracket(), '('); j++) {
                tokens.add(LEFT);
            }
            Term term = buildRow(row);
            if (term.filter != null) {
                rowFilters.add(term.filter.copy());
            }
            tokens.add(term);
            for (int j = 0; j < count(row.getRightBracket(), ')'); j++) {
                tokens.add(RIGHT);
            }
            // No logic token follows the last row, so that row's logic is ignored.
            if (i < rows.size() - 1) {
                String logic = row.getLogic();
                tokens.add("1".equals(logic) || OR.equalsIgnoreCase(logic) ? OR : AND);
            }
        }
        if (tokens.isEmpty()) {
            qFilter = null;
            filterObject.setFilter("");
            return;
        }
        // The position is a one-element array so that the recursive parse methods share and
        // advance it.
        int[] pos = {0};
        Term result = parseOr(tokens, pos);
        // Tokens left over, such as a stray closing bracket, mean the brackets do not match.
        if (pos[0] != tokens.size()) {
            throw bracketError();
        }
        qFilter = result.filter;
        filterObject.setFilter(result.text);
    }

    private Term parseOr(List<Object> tokens, int[] pos) {
        Term left = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && OR.equals(tokens.get(pos[0]))) {
            pos[0]++;
            Term right = parseAnd(tokens, pos);
            QFilter filter = left.filter == null || right.filter == null ? null : left.filter.or(right.filter);
            left = new Term(filter, left.text + " OR " + right.text);
        }
        return left;
    }

    private Term parseAnd(List<Object> tokens, int[] pos) {
        Term left = parsePrimary(tokens, pos);
        while (pos[0] < tokens.size() && AND.equals(tokens.get(pos[0]))) {
            pos[0]++;
            Term right = parsePrimary(tokens, pos);
            // A row that made no filter drops out of an AND, so "a = 1" joined by AND to a row
            // with no values yields just a = 1.
            QFilter filter = left.filter == null ? right.filter : right.filter == null ? left.filter : left.filter.and(right.filter);
            left = new Term(filter, left.text + " AND " + right.text);
        }
        return left;
    }

    private Term parsePrimary(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw bracketError();
        }
        Object token = tokens.get(pos[0]++);
        if (LEFT.equals(token)) {
            Term inner = parseOr(tokens, pos);
            if (pos[0] >= tokens.size() || !RIGHT.equals(tokens.get(pos[0]))) {
                throw bracketError();
            }
            pos[0]++;
            return new Term(inner.filter, "(" + inner.text + ")");
        }
        if (token instanceof Term) {
            return (Term) token;
        }
        throw bracketError();
    }

    private KDBizException bracketError() {
        return new KDBizException(ResManager.loadKDString("过滤条件的括号不匹配。", "FilterBuilder_0", "bos-entity-core"));
    }

    private static int count(String text, char c) {
        int n = 0;
        if (text != null) {
            for (char each : text.toCharArray()) {
                if (each == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private FilterField resolveField(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        if (entityType == null || entityType.isUntyped()) {
            return new FilterField(fieldName, null, null);
        }
        IDataEntityProperty prop = entityType.findProperty(fieldName);
        if (prop != null) {
            return new FilterField(fieldName, prop, null);
        }
        int dot = fieldName.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty root = entityType.findProperty(fieldName.substring(0, dot));
            if (root instanceof BasedataProp) {
                EntityType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) root).getBaseEntityId());
                String rest = fieldName.substring(dot + 1);
                IDataEntityProperty sub = refType == null || refType.isUntyped() ? null : refType.findProperty(rest);
                if (sub == null && refType != null && !refType.isUntyped() && !"id".equals(rest)) {
                    return null;
                }
                return new FilterField(fieldName, sub, root);
            }
        }
        return null;
    }

    private Term buildRow(SimpleFilterRow row) {
        FilterField field = filterObject.getAllFilterFields().get(row.getFieldName());
        if (field == null) {
            field = resolveField(row.getFieldName());
        }
        if (field == null) {
            if (ignoreInvalidField) {
                return new Term(null, "");
            }
            throw new KDBizException(String.format(ResManager.loadKDString("过滤字段“%s”不存在。", "FilterBuilder_1", "bos-entity-core"), row.getFieldName()));
        }
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        if (type == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较符“%s”。", "FilterBuilder_2", "bos-entity-core"), row.getCompareType()));
        }
        String name = row.getFieldName();
        List<Object> shown = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue value : row.getValue()) {
                if (value == null) {
                    continue;
                }
                if (!isBlank(value.getValue())) {
                    values.add(value.getValue());
                    shown.add(value.getValue());
                }
                if (!isBlank(value.getId())) {
                    ids.add(value.getId());
                }
            }
        }
        // Ids from getBaseDataIds replace any ids found among the values.
        if (row.getBaseDataIds() != null && !row.getBaseDataIds().isEmpty()) {
            ids.clear();
            for (FilterValue value : row.getBaseDataIds()) {
                if (value != null && !isBlank(value.getValue())) {
                    ids.add(value.getValue());
                }
            }
        }
        String text = field.getCaption() + " " + type.getName() + (shown.isEmpty() ? "" : " " + join(shown));
        if (type.isDateRange()) {
            java.util.Date[] range = type.getDateRange();
            return new Term(new QFilter(name, ">=", range[0]).and(new QFilter(name, "<", range[1])), text);
        }
        if (!type.isNeedValue()) {
            return new Term(new QFilter(name, type.getOperator(), null), text);
        }
        String qField = name;
        boolean byId = type == CompareTypeEnum.EQUAL || type == CompareTypeEnum.NOTEQUAL
                || type == CompareTypeEnum.IN || type == CompareTypeEnum.NOTIN;
        // For a dotted basedata name, the equality and in types compare ids: "org.name" becomes
        // "org.id" when ids are present.
        if (field.getRefProp() != null && byId && !ids.isEmpty()) {
            qField = name.substring(0, name.indexOf('.')) + ".id";
            values = ids;
        } else if (field.getFieldProp() instanceof BasedataProp) {
            qField = name + ".id";
            if (!ids.isEmpty()) {
                values = ids;
            }
        }
        if (values.isEmpty()) {
            return new Term(null, text);
        }
        values = convert(values, qField, field.getFieldProp());
        String op = type.getOperator();
        switch (type) {
            case IN:
            case NOTIN:
                return new Term(new QFilter(qField, op, values), text);
            case LIKE:
            case NOTLIKE:
                return new Term(new QFilter(qField, op, "%" + values.get(0) + "%"), text);
            case STARTWITH:
                return new Term(new QFilter(qField, op, values.get(0) + "%"), text);
            case ENDWITH:
                return new Term(new QFilter(qField, op, "%" + values.get(0)), text);
            case EQUAL:
                // Several values turn EQUAL into "in" and NOTEQUAL into "not in".
                return new Term(values.size() > 1 ? new QFilter(qField, "in", values) : new QFilter(qField, op, values.get(0)), text);
            case NOTEQUAL:
                return new Term(values.size() > 1 ? new QFilter(qField, "not in", values) : new QFilter(qField, op, values.get(0)), text);
            default:
                return new Term(new QFilter(qField, op, values.get(0)), text);
        }
    }

    /** Values as the field's type wants them: numbers parsed (refused when they don't parse), ids as longs where they can be. */
    private static List<Object> convert(List<Object> values, String qField, IDataEntityProperty prop) {
        List<Object> converted = new ArrayList<>(values.size());
        // Id fields are converted as longs, and a value that does not parse stays as it came,
        // whereas a bad int or decimal throws.
        Class<?> type = qField.endsWith(".id") || "id".equals(qField) ? Long.class : prop == null ? null : prop.getPropertyType();
        for (Object value : values) {
            String text = String.valueOf(value).trim();
            if (type == Integer.class || type == int.class) {
                converted.add(JavaTypeParseChecker.parseInt(text));
            } else if (type == BigDecimal.class) {
                converted.add(JavaTypeParseChecker.parseBigDecimal(text));
            } else if (type == Long.class || type == long.class) {
                if (value instanceof Number) {
                    converted.add(((Number) value).longValue());
                } else {
                    try {
                        converted.add(Long.parseLong(text));
                    } catch (NumberFormatException e) {
                        converted.add(value);
                    }
                }
            } else {
                converted.add(value);
            }
        }
        return converted;
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    private static String join(List<Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    private static final class Term {

        private final QFilter filter;
        private final String text;

        private Term(QFilter filter, String text) {
            this.filter = filter;
            this.text = text;
        }
    }
}
