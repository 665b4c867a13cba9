// Stands in for the platform's FilterContainer: a list's filter panel; it sets up its columns with the list plug-ins, plays searches, and turns the searched values into the list's control filters and QFilters.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    public static final String COMMON = "customfilter";
    public static final String SCHEME = "schemefilter";

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private boolean initialized;
    private String entityNumber;
    private Map<String, List<Map<String, List<Object>>>> filterValues = newFilterValues();
    private final FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private final List<QFilter> qFilters = new ArrayList<>();
    private final ControlFilters ownFilters = new ControlFilters();

    private static Map<String, List<Map<String, List<Object>>>> newFilterValues() {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put(COMMON, new ArrayList<Map<String, List<Object>>>());
        values.put(SCHEME, new ArrayList<Map<String, List<Object>>>());
        return values;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    /** The QFilters the last searched values make (stand-in member). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getEntityNumber() {
        if (entityNumber == null && view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        return entityNumber;
    }

    private ControlFilters controlFilters() {
        if (view instanceof IListView && ((IListView) view).getControlFilters() != null) {
            return ((IListView) view).getControlFilters();
        }
        return ownFilters;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        if (view != null && view.getPlugIns() != null) {
            for (AbstractFormPlugin plugin : view.getPlugIns()) {
                if (plugin instanceof AbstractListPlugin) {
                    plugins.add((AbstractListPlugin) plugin);
                }
            }
        }
        return plugins;
    }

    /**
     * Sets up the panel once: its columns (from the list metadata's "filterColumns" {"common": [...],
     * "scheme": [...]}, else the bill's, else from the entity's fields), then every list plug-in's filterContainerInit,
     * then the columns' default values become the first filter values.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (commonFilterColumns.isEmpty() && schemeFilterColumns.isEmpty()) {
            buildColumns();
        }
        fireInit();
        List<Map<String, List<Object>>> common = new ArrayList<>();
        for (FilterColumn column : commonFilterColumns) {
            addDefault(common, column);
        }
        List<Map<String, List<Object>>> scheme = new ArrayList<>();
        for (FilterColumn column : schemeFilterColumns) {
            addDefault(scheme, column);
        }
        filterValues = newFilterValues();
        filterValues.get(COMMON).addAll(common);
        filterValues.get(SCHEME).addAll(scheme);
        apply();
        addAction("filterContainer " + key + " init " + filterValues);
    }

    /** Every list plug-in's filterContainerInit; the combo items they set on a column are shown. */
    private void fireInit() {
        List<FilterColumn> columns = new ArrayList<>(commonFilterColumns);
        columns.addAll(schemeFilterColumns);
        List<String> before = new ArrayList<>();
        for (FilterColumn column : columns) {
            before.add(String.valueOf(comboItemsOf(column)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(
                new FilterContainerInitEvent(this, commonFilterColumns, schemeFilterColumns));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
        for (int i = 0; i < columns.size(); i++) {
            if (!before.get(i).equals(String.valueOf(comboItemsOf(columns.get(i))))) {
                addAction("filterColumn " + columns.get(i).getFieldName() + " items " + comboItemsOf(columns.get(i)));
            }
        }
    }

    private static List<ComboItem> comboItemsOf(FilterColumn column) {
        return column instanceof CommonFilterColumn ? ((CommonFilterColumn) column).getComboItems()
                : column instanceof SchemeFilterColumn ? ((SchemeFilterColumn) column).getComboItems() : null;
    }

    private static void addDefault(List<Map<String, List<Object>>> entries, FilterColumn column) {
        List<Object> defaults = new ArrayList<>();
        for (Object value : column.getDefaultValues()) {
            if (value != null && !value.toString().isEmpty()) {
                defaults.add(value);
            }
        }
        if (defaults.isEmpty()) {
            return;
        }
        kd.bos.entity.filter.CompareTypeEnum type = defaults.size() == 1
                ? kd.bos.entity.filter.CompareTypeEnum.getById(String.valueOf(defaults.get(0))) : null;
        if (type != null && !type.isNeedValue()) {
            entries.add(entry(column.getFieldName(), new ArrayList<>(), type.getId()));
        } else {
            entries.add(entry(column.getFieldName(), defaults, ""));
        }
    }

    private static Map<String, List<Object>> entry(String fieldName, List<Object> values, String compare) {
        Map<String, List<Object>> entry = new LinkedHashMap<>();
        entry.put("FieldName", new ArrayList<Object>(Collections.singletonList(fieldName)));
        entry.put("Value", new ArrayList<>(values));
        entry.put("Compare", new ArrayList<Object>(Collections.singletonList(compare)));
        return entry;
    }

    private void buildColumns() {
        JSONObject metadata = view == null || view.getFormShowParameter() == null ? null
                : EntityMetadataCache.readMetadata(view.getFormShowParameter().getFormId());
        MainEntityType type = getEntityNumber() == null ? null : EntityMetadataCache.getDataEntityType(getEntityNumber());
        JSONObject declared = metadata == null ? null : metadata.getJSONObject("filterColumns");
        JSONObject bill = declared != null || getEntityNumber() == null ? null : EntityMetadataCache.readMetadata(getEntityNumber());
        if (bill != null) {
            // a plain list (bos_list) takes the columns its bill's metadata declares
            declared = bill.getJSONObject("filterColumns");
        }
        if (declared != null) {
            JSONArray common = declared.getJSONArray("common");
            if (common != null) {
                for (Object name : common) {
                    commonFilterColumns.add(newColumn(type, String.valueOf(name), true));
                }
            }
            JSONArray scheme = declared.getJSONArray("scheme");
            if (scheme != null) {
                for (Object name : scheme) {
                    schemeFilterColumns.add(newColumn(type, String.valueOf(name), false));
                }
            }
            return;
        }
        if (type == null || type.isUntyped()) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (prop instanceof EntryProp || "id".equals(name)) {
                continue;
            }
            if (prop instanceof BasedataProp) {
                commonFilterColumns.add(newColumn(type, name + ".id", true));
                schemeFilterColumns.add(newColumn(type, name + ".number", false));
                schemeFilterColumns.add(newColumn(type, name + ".name", false));
            } else {
                if (prop instanceof ComboProp) {
                    commonFilterColumns.add(newColumn(type, name, true));
                }
                schemeFilterColumns.add(newColumn(type, name, false));
            }
        }
    }

    private static FilterColumn newColumn(MainEntityType type, String fieldName, boolean common) {
        int dot = fieldName.indexOf('.');
        IDataEntityProperty prop = type == null || type.isUntyped() ? null
                : type.findProperty(dot > 0 ? fieldName.substring(0, dot) : fieldName);
        LocaleString caption = prop == null || prop.getDisplayName() == null ? new LocaleString(fieldName) : prop.getDisplayName();
        List<ComboItem> items = new ArrayList<>();
        if (prop instanceof ComboProp && ((ComboProp) prop).getComboItems() != null) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                items.add(new ComboItem(item.getName(), item.getValue()));
            }
        }
        if (common) {
            CommonFilterColumn column = new CommonFilterColumn(fieldName, caption);
            column.setComboItems(items);
            return column;
        }
        SchemeFilterColumn column = prop instanceof BasedataProp
                ? new SchemeBaseDataFilterColumn(fieldName, caption, ((BasedataProp) prop).getBaseEntityId())
                : new SchemeFilterColumn(fieldName, caption);
        column.setComboItems(items);
        IDataEntityProperty leaf = prop;
        if (prop instanceof BasedataProp && dot > 0) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            leaf = refType == null || refType.isUntyped() ? null : refType.findProperty(fieldName.substring(dot + 1));
        }
        column.setCompareTypes(CompareTypeDto.listFor(leaf));
        return column;
    }

    /**
     * Plays a search of the user: the common entries and the scheme rows (each a map of "FieldName",
     * "Value", "Compare", and for scheme rows "Left", "Right", "Logic"), and the common filter just
     * changed (may be null). The list plug-ins' filterContainerSearchClick may change the values;
     * then they become the list's control filters and QFilters, the plug-ins' filterContainerInit
     * runs again, and the list is refreshed.
     */
    public void search(List<Map<String, List<Object>>> commonFilters, List<Map<String, List<Object>>> schemeFilters,
            Map<String, List<Object>> currentCommonFilter) {
        init();
        Map<String, List<Map<String, List<Object>>>> values = newFilterValues();
        if (commonFilters != null) {
            for (Map<String, List<Object>> entry : commonFilters) {
                values.get(COMMON).add(mutable(entry));
            }
        }
        if (schemeFilters != null) {
            for (Map<String, List<Object>> entry : schemeFilters) {
                values.get(SCHEME).add(mutable(entry));
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, values,
                currentCommonFilter == null ? new LinkedHashMap<String, List<Object>>() : currentCommonFilter);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerSearchClick(args);
        }
        filterValues = values;
        apply();
        addAction("filterContainer " + key + " search " + filterValues);
        // the panel is set up again for the values just searched, as when a filter changes
        fireInit();
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    /** A search of the common part alone, as code sets it; the scheme rows stay as they were. */
    public void commonSearch(Map<String, List<Object>> currentCommonFilter, List<Map<String, List<Object>>> commonFilters,
            String entityNumber) {
        if (entityNumber != null) {
            this.entityNumber = entityNumber;
        }
        search(commonFilters, new ArrayList<>(filterValues.get(SCHEME)), currentCommonFilter);
    }

    private static Map<String, List<Object>> mutable(Map<String, List<Object>> entry) {
        Map<String, List<Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> each : entry.entrySet()) {
            copy.put(each.getKey(), each.getValue() == null ? new ArrayList<>() : new ArrayList<>(each.getValue()));
        }
        return copy;
    }

    /** Turns the current values into the control filters, the cached values and the QFilters. */
    private void apply() {
        ControlFilters filters = controlFilters();
        filters.clearFilters();
        qFilters.clear();
        FilterKeyValueCollections common = new FilterKeyValueCollections(COMMON);
        FilterKeyValueCollections other = new FilterKeyValueCollections(SCHEME);
        MainEntityType type = getEntityNumber() == null ? null : EntityMetadataCache.getDataEntityType(getEntityNumber());
        for (Map<String, List<Object>> entry : filterValues.get(COMMON)) {
            common.getFilterValueCollection().add(toKeyValues(entry));
            String fieldName = first(entry.get("FieldName"));
            if (fieldName == null) {
                continue;
            }
            List<Object> values = nonBlank(entry.get("Value"));
            filters.setFilter(fieldName, values);
            QFilter filter = commonFilter(type, fieldName, values, first(entry.get("Compare")));
            if (filter != null) {
                qFilters.add(filter);
            }
        }
        FilterCondition condition = new FilterCondition();
        for (Map<String, List<Object>> entry : filterValues.get(SCHEME)) {
            other.getFilterValueCollection().add(toKeyValues(entry));
            String fieldName = first(entry.get("FieldName"));
            if (fieldName == null) {
                continue;
            }
            SimpleFilterRow row = new SimpleFilterRow(blankIfNull(first(entry.get("Left"))), first(entry.get("Compare")),
                    fieldName, blankIfNull(first(entry.get("Right"))), blankIfNull(first(entry.get("Logic"))), toFilterValues(entry.get("Value")));
            if (entry.get("id") != null) {
                row.setBaseDataIds(toFilterValues(entry.get("id")));
            }
            condition.addFilterRow(row);
        }
        if (!condition.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(type, condition);
            builder.buildFilter(false);
            if (builder.getQFilter() != null) {
                qFilters.add(builder.getQFilter());
            }
        }
        cachedFilterValues.setCommonFilterValues(common);
        cachedFilterValues.setOtherFilterValues(other);
    }

    private static QFilter commonFilter(MainEntityType type, String fieldName, List<Object> values, String compare) {
        if (compare != null && !compare.isEmpty()) {
            FilterCondition condition = new FilterCondition();
            condition.addFilterRow(new SimpleFilterRow("", compare, fieldName, "", "", toFilterValues(values)));
            FilterBuilder builder = new FilterBuilder(type, condition);
            builder.buildFilter(false);
            return builder.getQFilter();
        }
        if (values.isEmpty()) {
            return null;
        }
        int dot = fieldName.indexOf('.');
        if (dot > 0 && (fieldName.endsWith(".name") || fieldName.endsWith(".number")) && type != null && !type.isUntyped()
                && type.findProperty(fieldName.substring(0, dot)) instanceof BasedataProp) {
            // a common column of a basedata field ("period.name") holds the ids of the chosen rows
            fieldName = fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
        }
        List<Object> converted = new ArrayList<>();
        boolean byId = fieldName.endsWith(".id") || "id".equals(fieldName);
        for (Object value : values) {
            if (byId && !(value instanceof Number)) {
                try {
                    converted.add(Long.parseLong(String.valueOf(value).trim()));
                    continue;
                } catch (NumberFormatException e) {
                    // not a number: compared as given
                }
            }
            converted.add(value);
        }
        return converted.size() == 1 ? new QFilter(fieldName, "=", converted.get(0)) : new QFilter(fieldName, "in", converted);
    }

    private static FilterKeyValueCollection toKeyValues(Map<String, List<Object>> entry) {
        FilterKeyValueCollection collection = new FilterKeyValueCollection();
        for (Map.Entry<String, List<Object>> each : entry.entrySet()) {
            JSONArray array = new JSONArray();
            if (each.getValue() != null) {
                array.addAll(each.getValue());
            }
            collection.add(new FilterKeyValue(each.getKey(), array));
        }
        return collection;
    }

    private static List<FilterValue> toFilterValues(List<Object> values) {
        List<FilterValue> list = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(value);
                list.add(filterValue);
            }
        }
        return list;
    }

    private static List<Object> nonBlank(List<Object> values) {
        List<Object> list = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null && !value.toString().trim().isEmpty()) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    private static String first(List<Object> values) {
        return values == null || values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
    }

    private static String blankIfNull(String text) {
        return text == null ? "" : text;
    }

    /** Plays the opening of the lookup list of a basedata filter column: the list plug-ins may narrow or cancel it. */
    public BeforeFilterF7SelectEvent fireBeforeF7Select(String fieldName) {
        init();
        String refEntityId = null;
        MainEntityType type = getEntityNumber() == null ? null : EntityMetadataCache.getDataEntityType(getEntityNumber());
        if (type != null && !type.isUntyped() && fieldName != null) {
            int dot = fieldName.indexOf('.');
            IDataEntityProperty prop = type.findProperty(dot > 0 ? fieldName.substring(0, dot) : fieldName);
            if (prop instanceof BasedataProp) {
                refEntityId = ((BasedataProp) prop).getBaseEntityId();
            }
        }
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerBeforeF7Select(evt);
            if (evt.isCancel()) {
                return evt;
            }
        }
        if (view != null) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_listf7");
            showParameter.setBillFormId(refEntityId);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(true);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getListFilterParameter().getQFilters().addAll(evt.getAllFilters());
            view.showForm(showParameter);
        }
        return evt;
    }
}
