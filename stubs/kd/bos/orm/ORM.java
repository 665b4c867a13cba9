// Stands in for the platform's ORM: the in-memory store of business data by entity number, with its queries.
package kd.bos.orm;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    /** How deep basedata references are read when a row is loaded. */
    private static final int MAX_DEPTH = 3;

    /**
     * Rows live only in this static in-memory map for as long as the JVM runs, unlike the
     * platform's ORM, which reads and writes the database.
     */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);
    private static final List<String> CHANGES = new ArrayList<>();

    /** A stored reference to a row of another entity. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    public static ORM create() {
        return new ORM();
    }

    // ---- runner members ----

    /** Loads rows: entity number -> array of plain JSON rows (basedata as ids, entries as arrays). */
    public static synchronized void loadData(JSONObject entities) {
        for (String entity : entities.keySet()) {
            JSONArray rows = entities.getJSONArray(entity);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            if (EntityMetadataCache.readMetadata(entity) == null) {
                declareFields(type, rows);
            }
            LinkedHashMap<Object, DynamicObject> table = table(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = fromJson(type, rows.getJSONObject(i));
                table.put(row.getPkValue(), row);
            }
        }
    }

    /** An entity with no metadata file has the fields its rows carry (entries aside), their values kept as given. */
    private static void declareFields(MainEntityType type, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, Object> field : rows.getJSONObject(i).entrySet()) {
                boolean entry = field.getValue() instanceof JSONArray && isRowArray((JSONArray) field.getValue());
                if (!entry && type.getDeclaredProperty(field.getKey()) == null) {
                    type.addProperty(new DynamicProperty(field.getKey(), Object.class));
                }
            }
        }
    }

    public static synchronized void clearAll() {
        STORE.clear();
        CHANGES.clear();
        IDS.set(1000000L);
    }

    public static synchronized List<String> takeChanges() {
        List<String> taken = new ArrayList<>(CHANGES);
        CHANGES.clear();
        return taken;
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    // ---- transactions (used by TX) ----

    public static synchronized Object[] snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> entry : STORE.entrySet()) {
            copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return new Object[]{copy, CHANGES.size()};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object[] snapshot) {
        STORE.clear();
        STORE.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot[0]);
        int size = (Integer) snapshot[1];
        while (CHANGES.size() > size) {
            CHANGES.remove(CHANGES.size() - 1);
        }
    }

    // ---- keys ----

    public static boolean isEmptyKey(Object key) {
        if (key == null) {
            return true;
        }
        if (key instanceof Number) {
            return ((Number) key).longValue() == 0L && !(key instanceof BigDecimal && ((BigDecimal) key).signum() != 0);
        }
        if (key instanceof DynamicObject) {
            return isEmptyKey(((DynamicObject) key).getPkValue());
        }
        String text = key.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    /** Store keys: numbers (and numeric strings) as Long, anything else as its text. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null) {
            return null;
        }
        String text = pk.toString().trim();
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return text;
    }

    // ---- reading ----

    /** The loaded row of an entity with that key, or an object holding only the key when there is none. */
    public static synchronized DynamicObject referenceOf(String entity, Object pk) {
        return resolve(entity, key(pk), 1);
    }

    /** The loaded row with that key, or null. */
    public static synchronized DynamicObject loadOne(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : materialize(stored, 0);
    }

    /** The loaded rows of an entity that meet every filter, sorted, at most top (top < 0: all). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = materialize(stored, 0);
            if (meets(obj, filters, Collections.<String, DynamicObject>emptyMap())) {
                result.add(obj);
            }
        }
        sort(result, orderBy, null);
        if (top >= 0 && result.size() > top) {
            return new ArrayList<>(result.subList(0, top));
        }
        return result;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject stored : table(entity).values()) {
            if (meets(materialize(stored, 0), filters, Collections.<String, DynamicObject>emptyMap())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain rows of a query: one property per select item, named by its alias (else the path as
     * written). A select through an entry gives one row per entry row.
     */
    public static synchronized List<DynamicObject> query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> items = parseSelect(entity, selectFields);
        List<String> collections = collectionsOf(entity, items);
        List<DynamicObject> rows = new ArrayList<>();
        List<Map<String, DynamicObject>> bounds = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = materialize(stored, 0);
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bindings.add(new HashMap<String, DynamicObject>());
            for (String name : collections) {
                Object value = obj.get(name);
                if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()) {
                    continue;
                }
                List<Map<String, DynamicObject>> product = new ArrayList<>();
                for (Map<String, DynamicObject> binding : bindings) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        Map<String, DynamicObject> bound = new HashMap<>(binding);
                        bound.put(name, row);
                        product.add(bound);
                    }
                }
                bindings = product;
            }
            for (Map<String, DynamicObject> bound : bindings) {
                if (!meets(obj, filters, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                for (String[] item : items) {
                    if (isLiteral(item[0])) {
                        row.getValues().put(item[1], literal(item[0]));
                        continue;
                    }
                    List<Object> values = valuesAt(obj, item[0], bound);
                    row.getValues().put(item[1], plain(values.isEmpty() ? null : values.get(0)));
                }
                Map<String, DynamicObject> sortContext = new HashMap<>(bound);
                sortContext.put("", obj);
                rows.add(row);
                bounds.add(sortContext);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                order.add(i);
            }
            final List<DynamicObject> allRows = rows;
            final List<Map<String, DynamicObject>> allBounds = bounds;
            final List<String[]> orderItems = parseOrder(orderBy);
            order.sort((x, y) -> {
                for (String[] item : orderItems) {
                    Object a = sortValue(allRows.get(x), allBounds.get(x), item[0]);
                    Object b = sortValue(allRows.get(y), allBounds.get(y), item[0]);
                    int c = QFilter.compare(a, b);
                    if (c != 0) {
                        return "desc".equals(item[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<DynamicObject> sorted = new ArrayList<>();
            for (Integer i : order) {
                sorted.add(rows.get(i));
            }
            rows = sorted;
        }
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return rows;
    }

    private static Object sortValue(DynamicObject row, Map<String, DynamicObject> bound, String path) {
        if (row.getValues().containsKey(path)) {
            return row.getValues().get(path);
        }
        List<Object> values = valuesAt(bound.get(""), path, bound);
        return values.isEmpty() ? null : plain(values.get(0));
    }

    /** The query as a DataSet, its fields named and typed after the select items. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int start, int limit) {
        List<String[]> items = parseSelect(entity, selectFields);
        List<DynamicObject> rows = query(entity, selectFields, filters, orderBy, -1);
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < items.size(); i++) {
            fields[i] = new Field(items.get(i)[1], dataTypeOf(entity, items.get(i)[0], rows, items.get(i)[1]));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        int from = Math.max(start, 0);
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        for (int r = from; r < to; r++) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < items.size(); i++) {
                values[i] = rows.get(r).getValues().get(items.get(i)[1]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    // ---- writing ----

    /** Writes objects into the store of their entity; objects and rows without a key get a new one. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        if (objects == null) {
            return new Object[0];
        }
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            String entity = obj.getDataEntityType().getName();
            if (entity == null || entity.isEmpty()) {
                throw new IllegalArgumentException("cannot save an object of no entity");
            }
            setLevel(obj, entity);
            DynamicObject stored = normalize(obj, obj.getDataEntityType());
            table(entity).put(key(stored.getPkValue()), stored);
            obj.setFromDatabase(true);
            CHANGES.add("save " + entity + " " + describe(stored));
            pks.add(obj.getPkValue());
        }
        return pks.toArray();
    }

    /** A group of a tree (its parent of its own entity) is saved one level below its parent, a root at level 1. */
    private static void setLevel(DynamicObject obj, String entity) {
        DynamicProperty parent = obj.getDataEntityType().getDeclaredProperty("parent");
        if (obj.getDataEntityType().getDeclaredProperty("level") == null || !(parent instanceof BasedataProp)
                || !entity.equals(((BasedataProp) parent).getBaseEntityId())) {
            return;
        }
        Object parentKey = obj.get("parent");
        DynamicObject stored = isEmptyKey(parentKey) ? null : table(entity).get(key(parentKey));
        obj.set("level", stored == null ? 1 : stored.getInt("level") + 1);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> keys = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : table(entity).entrySet()) {
            if (meets(materialize(entry.getValue(), 0), filters, Collections.<String, DynamicObject>emptyMap())) {
                keys.add(entry.getKey());
            }
        }
        return deleteKeys(entity, keys.toArray());
    }

    public static synchronized int deleteKeys(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            DynamicObject removed = table(entity).remove(key(pk));
            if (removed != null) {
                count++;
                CHANGES.add("delete " + entity + " id=" + key(pk));
            }
        }
        return count;
    }

    /**
     * The stored references to a row: {referring entity, field path, referring row key} for every
     * field of any stored row (entries and multi-select rows included) that points at it.
     */
    public static synchronized List<Object[]> findReferences(String entity, Object pk) {
        List<Object[]> found = new ArrayList<>();
        Object target = key(pk);
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> table : STORE.entrySet()) {
            for (DynamicObject stored : table.getValue().values()) {
                findIn(stored, "", entity, target, table.getKey(), stored.getPkValue(), found);
            }
        }
        return found;
    }

    private static void findIn(DynamicObject stored, String prefix, String entity, Object target, String owner,
            Object ownerPk, List<Object[]> found) {
        for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Ref) {
                Ref ref = (Ref) value;
                if (entity.equals(ref.entity) && target != null && target.equals(ref.id)) {
                    found.add(new Object[]{owner, prefix + entry.getKey(), ownerPk});
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    findIn(row, prefix + entry.getKey() + ".", entity, target, owner, ownerPk, found);
                }
            } else if (value instanceof DynamicObject) {
                findIn((DynamicObject) value, prefix + entry.getKey() + ".", entity, target, owner, ownerPk, found);
            }
        }
    }

    // ---- paths ----

    /**
     * The values at a property path of an object: a plain name, a path through basedata objects
     * ("org.id", "org.number") or through entries ("entryentity.fasindex.number", one value per
     * entry row unless a row of that entry is bound). A row of a query holds dotted names as they
     * are.
     */
    public static List<Object> valuesAt(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> result = new ArrayList<>();
        collect(obj, path, bound, result);
        return result;
    }

    private static void collect(DynamicObject obj, String path, Map<String, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        if (obj.getValues().containsKey(path)) {
            out.add(obj.getValues().get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object value = obj.getValues().get(head);
        if (rest == null) {
            out.add(value);
            return;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if ("id".equals(rest)) {
                out.add(ref.getPkValue());
            } else {
                collect(ref, rest, bound, out);
            }
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObject row = bound == null ? null : bound.get(head);
            List<DynamicObject> rows = row != null ? Collections.singletonList(row) : (DynamicObjectCollection) value;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject each : rows) {
                // a multi-select row stands for its basedata object ("users.name", "users.fbasedataid.name")
                if (value instanceof MulBasedataDynamicObjectCollection && !rest.startsWith("fbasedataid")
                        && !"id".equals(rest) && each.get("fbasedataid") instanceof DynamicObject) {
                    collect((DynamicObject) each.get("fbasedataid"), rest, bound, out);
                } else {
                    collect(each, rest, bound, out);
                }
            }
        } else if (value != null && "id".equals(rest)) {
            out.add(value);
        } else {
            out.add(null);
        }
    }

    private static boolean meets(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Select items as {path, alias}: "a", "a.b", "a.b as c", "a c". */
    /** A select item that is a constant ('text' or a number) rather than a property path. */
    private static boolean isLiteral(String expression) {
        return expression.startsWith("'") || expression.matches("-?\\d+(\\.\\d+)?");
    }

    private static Object literal(String expression) {
        if (expression.startsWith("'")) {
            return expression.substring(1, Math.max(1, expression.length() - 1));
        }
        return expression.contains(".") ? new java.math.BigDecimal(expression) : Long.valueOf(expression);
    }

    public static List<String[]> parseSelect(String entity, String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (IDataEntityProperty prop : type.getProperties()) {
                if (!(prop instanceof EntryProp)) {
                    items.add(new String[]{prop.getName(), prop.getName()});
                }
            }
            if (items.isEmpty()) {
                items.add(new String[]{"id", "id"});
            }
            return items;
        }
        for (String part : selectFields.split(",")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] words = item.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                items.add(new String[]{item.substring(0, item.length() - words[words.length - 1].length()).trim()
                        .replaceFirst("(?i)\\s+as$", ""), words[words.length - 1]});
            } else if (words.length == 2) {
                items.add(new String[]{words[0], words[1]});
            } else {
                items.add(new String[]{words[0], words[0]});
            }
        }
        return items;
    }

    /** The entries and multi-select fields the select items go through: the query gives a row per row of them. */
    private static List<String> collectionsOf(String entity, List<String[]> items) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>();
        for (String[] item : items) {
            int dot = item[0].indexOf('.');
            if (dot <= 0) {
                continue;
            }
            String head = item[0].substring(0, dot);
            if (names.contains(head)) {
                continue;
            }
            IDataEntityProperty prop = type.getProperties().get(head);
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                names.add(head);
            } else if (prop == null) {
                for (DynamicObject stored : table(entity).values()) {
                    if (stored.getValues().get(head) instanceof DynamicObjectCollection) {
                        names.add(head);
                        break;
                    }
                }
            }
        }
        return names;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> items = new ArrayList<>();
        if (orderBy == null) {
            return items;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String direction = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc";
            items.add(new String[]{words[0], direction});
        }
        return items;
    }

    /** Sorts objects by an order-by text ("number asc, id desc"). */
    public static void sort(List<DynamicObject> objects, String orderBy, Map<String, DynamicObject> bound) {
        final List<String[]> items = parseOrder(orderBy);
        if (items.isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = (x, y) -> {
            for (String[] item : items) {
                List<Object> a = valuesAt(x, item[0], bound);
                List<Object> b = valuesAt(y, item[0], bound);
                int c = QFilter.compare(a.isEmpty() ? null : a.get(0), b.isEmpty() ? null : b.get(0));
                if (c != 0) {
                    return "desc".equals(item[1]) ? -c : c;
                }
            }
            return 0;
        };
        objects.sort(comparator);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        return value;
    }

    private static DataType dataTypeOf(String entity, String path, List<DynamicObject> rows, String alias) {
        IDataEntityProperty prop = propertyAt(EntityMetadataCache.getDataEntityType(entity), path);
        if (prop instanceof BasedataProp || prop instanceof LongProp) {
            return DataType.LongType;
        }
        if (prop instanceof IntegerProp) {
            return DataType.IntegerType;
        }
        if (prop instanceof DecimalProp) {
            return DataType.BigDecimalType;
        }
        if (prop instanceof BooleanProp) {
            return DataType.BooleanType;
        }
        if (prop instanceof DateTimeProp) {
            return DataType.TimestampType;
        }
        if (prop instanceof DateProp) {
            return DataType.DateType;
        }
        if (prop != null && prop.getClass() != DynamicProperty.class) {
            return DataType.StringType;
        }
        for (DynamicObject row : rows) {
            Object value = row.getValues().get(alias);
            if (value instanceof Long) {
                return DataType.LongType;
            }
            if (value instanceof Integer || value instanceof Short) {
                return DataType.IntegerType;
            }
            if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
                return DataType.BigDecimalType;
            }
            if (value instanceof Boolean) {
                return DataType.BooleanType;
            }
            if (value instanceof Date) {
                return DataType.TimestampType;
            }
            if (value != null) {
                return DataType.StringType;
            }
        }
        return path.equals("id") || path.endsWith(".id") ? DataType.LongType : DataType.StringType;
    }

    /** The property at a path of a type ("org.number" goes into the basedata entity's type). */
    public static IDataEntityProperty propertyAt(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        IDataEntityProperty prop = type.getProperties().get(head);
        if (dot < 0 || prop == null) {
            return prop;
        }
        String rest = path.substring(dot + 1);
        if (prop instanceof EntryProp) {
            return propertyAt(((EntryProp) prop).getDynamicCollectionItemPropertyType(), rest);
        }
        if (prop instanceof BasedataProp) {
            return propertyAt(EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()), rest);
        }
        if (prop instanceof MulBasedataProp) {
            return propertyAt(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType(), rest);
        }
        return null;
    }

    // ---- stored form ----

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static DynamicObject resolve(String entity, Object pk, int depth) {
        if (pk == null) {
            return null;
        }
        DynamicObject stored = entity == null ? null : table(entity).get(pk);
        if (stored != null && depth <= MAX_DEPTH) {
            return materialize(stored, depth);
        }
        DynamicObject keyOnly = new DynamicObject(entity == null ? new DynamicObjectType("")
                : EntityMetadataCache.getDataEntityType(entity));
        keyOnly.getValues().put("id", pk);
        return keyOnly;
    }

    /** A loaded copy of a stored row: references become the referenced rows, entries are copied. */
    private static DynamicObject materialize(DynamicObject stored, int depth) {
        DynamicObject obj = new DynamicObject(stored.getDataEntityType());
        for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
            obj.getValues().put(entry.getKey(), materializeValue(entry.getValue(), obj, depth));
        }
        obj.setFromDatabase(true);
        return obj;
    }

    private static Object materializeValue(Object value, DynamicObject owner, int depth) {
        if (value instanceof Ref) {
            return resolve(((Ref) value).entity, ((Ref) value).id, depth + 1);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = source instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(source.getDynamicObjectType(), owner);
            for (DynamicObject row : source) {
                rows.add(materialize(row, depth));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return materialize((DynamicObject) value, depth);
        }
        if (value instanceof LocaleString) {
            LocaleString copy = value.getClass() == LocaleString.class ? new LocaleString()
                    : new kd.bos.dataentity.entity.OrmLocaleValue();
            copy.putAll((LocaleString) value);
            return copy;
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    /** The stored form of an object: references as keys, entries copied; new keys given out. */
    private static DynamicObject normalize(DynamicObject obj, DynamicObjectType type) {
        if (isEmptyKey(obj.getPkValue())) {
            Object pk = obj.getPkValue();
            obj.getValues().put("id", pk instanceof String ? String.valueOf(nextId()) : nextId());
        }
        DynamicObject stored = new DynamicObject(type);
        stored.getValues().clear();
        for (Map.Entry<String, Object> entry : obj.getValues().entrySet()) {
            DynamicProperty prop = type.getDeclaredProperty(entry.getKey());
            stored.getValues().put(entry.getKey(), normalizeValue(entry.getValue(), prop, stored));
        }
        return stored;
    }

    private static Object normalizeValue(Object value, DynamicProperty prop, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = source instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(source.getDynamicObjectType(), owner);
            int seq = 1;
            for (DynamicObject row : source) {
                if (row.getDataEntityType().getDeclaredProperty("seq") != null) {
                    row.getValues().put("seq", seq);
                }
                seq++;
                rows.add(normalize(row, row.getDataEntityType()));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
            if (entity == null) {
                entity = ref.getDataEntityType().getName();
            }
            if (entity != null && !entity.isEmpty() && !isEmptyKey(ref.getPkValue())) {
                return new Ref(entity, key(ref.getPkValue()));
            }
            return normalize(ref, ref.getDataEntityType());
        }
        if (value instanceof LocaleString) {
            LocaleString copy = value.getClass() == LocaleString.class ? new LocaleString()
                    : new kd.bos.dataentity.entity.OrmLocaleValue();
            copy.putAll((LocaleString) value);
            return copy;
        }
        return value;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : json.keySet()) {
            Object value = json.get(name);
            DynamicProperty prop = type.getDeclaredProperty(name);
            if (prop != null && prop.getClass() == DynamicProperty.class) {
                // a field declared from the rows (declareFields) keeps the value as given
                prop = null;
            }
            if (prop instanceof EntryProp || (prop == null && value instanceof JSONArray && isRowArray((JSONArray) value))) {
                DynamicObjectType itemType = prop instanceof EntryProp
                        ? ((EntryProp) prop).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
                JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                for (int i = 0; i < array.size(); i++) {
                    DynamicObject row = fromJson(itemType, array.getJSONObject(i));
                    if (itemType.getDeclaredProperty("seq") != null && row.getInt("seq") == 0) {
                        row.getValues().put("seq", i + 1);
                    }
                    rows.add(row);
                }
                obj.getValues().put(name, rows);
            } else if (prop instanceof BasedataProp) {
                String entity = ((BasedataProp) prop).getBaseEntityId();
                Object id = value instanceof JSONObject ? ((JSONObject) value).get("id") : value;
                obj.getValues().put(name, isEmptyKey(id) ? null : new Ref(entity, key(id)));
            } else if (prop instanceof MulBasedataProp) {
                MulBasedataProp mul = (MulBasedataProp) prop;
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                        mul.getDynamicCollectionItemPropertyType(), obj);
                if (value instanceof JSONArray) {
                    for (Object item : (JSONArray) value) {
                        Object id = item instanceof JSONObject ? ((JSONObject) item).get("id") : item;
                        DynamicObject row = new DynamicObject(mul.getDynamicCollectionItemPropertyType());
                        row.getValues().put("id", nextId());
                        row.getValues().put("fbasedataid", new Ref(mul.getBaseEntityId(), key(id)));
                        row.getValues().put("fbasedataid_id", key(id));
                        rows.add(row);
                    }
                }
                obj.getValues().put(name, rows);
            } else if (prop != null) {
                obj.getValues().put(name, prop.convertValue(value, obj));
            } else if (value instanceof JSONObject) {
                obj.getValues().put(name, fromJson(new DynamicObjectType(""), (JSONObject) value));
            } else if (value instanceof JSONArray) {
                obj.getValues().put(name, new ArrayList<Object>((JSONArray) value));
            } else {
                obj.getValues().put(name, value);
            }
        }
        Object pk = obj.getPkValue();
        if (isEmptyKey(pk)) {
            obj.getValues().put("id", nextId());
        } else {
            obj.getValues().put("id", key(pk));
            if (key(pk) instanceof Long && (Long) key(pk) >= IDS.get()) {
                IDS.set((Long) key(pk));
            }
        }
        return obj;
    }

    private static boolean isRowArray(JSONArray array) {
        return !array.isEmpty() && array.get(0) instanceof JSONObject;
    }

    private static String describe(DynamicObject stored) {
        StringBuilder text = new StringBuilder("id=").append(stored.getPkValue());
        for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
            if ("id".equals(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            text.append(' ').append(entry.getKey()).append('=');
            if (value instanceof DynamicObjectCollection) {
                text.append('[');
                boolean first = true;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    text.append(first ? "" : "; ").append(describe(row));
                    first = false;
                }
                text.append(']');
            } else if (value instanceof DynamicObject) {
                text.append('{').append(describe((DynamicObject) value)).append('}');
            } else if (value instanceof Date) {
                text.append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
            } else if (value instanceof Collection) {
                text.append(value);
            } else {
                text.append(value);
            }
        }
        return text.toString();
    }
}
