// Stands in for the platform's FilterGrid: a grid of filter rows over an entity's fields, holding a FilterCondition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {

    private String entityNumber;
    private MainEntityType mainEntityType;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public String getEntityNumber() {
        if (entityNumber == null && mainEntityType != null) {
            return mainEntityType.getName();
        }
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        addAction("filterGrid " + key + " entity " + entityNumber);
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<Map<String, Object>>() : filterColumns;
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> column : this.filterColumns) {
            names.add(column.get("fieldName"));
        }
        addAction("filterGrid " + key + " columns " + names);
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    /** Sets the condition the grid shows (the user's rows are played through it too). */
    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition == null ? new FilterCondition() : condition);
        addAction("filterGrid " + key + " value " + filterGridState.getFilterCondition().getFilterRow().size() + " rows");
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Plays the opening of the lookup of a filter row's field; returns the event (cancelled or with the filters added). */
    public BeforeFilterF7SelectEvent fireBeforeF7Select(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        return evt;
    }

    /** The state of a filter grid: the condition its rows make. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
