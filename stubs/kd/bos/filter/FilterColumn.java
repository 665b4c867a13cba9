// Stands in for the platform's FilterColumn: one column of a list's filter panel: the field it filters and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {

    private String fieldName;
    private LocaleString caption;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, LocaleString caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            this.defaultValues.add(defaultValue);
        }
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<Object>() : new ArrayList<>(defaultValues);
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<Object>() : new ArrayList<>(Arrays.asList(defaultValues));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
