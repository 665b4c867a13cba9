// Stands in for the platform's SchemeFilterColumn: a column of the filter scheme part of a list's filter panel, with its combo items and compare types.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();
    private List<CompareTypeDto> compareTypes = new ArrayList<>();

    public SchemeFilterColumn(String fieldName, LocaleString caption) {
        super(fieldName, caption);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : comboItems;
    }

    public List<CompareTypeDto> getCompareTypes() {
        return compareTypes;
    }

    public void setCompareTypes(List<CompareTypeDto> compareTypes) {
        this.compareTypes = compareTypes == null ? new ArrayList<CompareTypeDto>() : compareTypes;
    }
}
