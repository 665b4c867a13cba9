// Stands in for the platform's ComboReportColumn: a report column of a combo field: its items and how they are shown.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private List<ValueMapItem> comboItems = new ArrayList<>();
    private int comboShowStyle;
    private transient IDataEntityProperty fieldProperty;

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ValueMapItem>() : comboItems;
    }

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public void setFieldProperty(IDataEntityProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }
}
