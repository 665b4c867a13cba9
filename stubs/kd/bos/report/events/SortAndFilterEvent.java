// Stands in for the platform's SortAndFilterEvent: one report column, with whether its head offers sorting and filtering.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private String columnName;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
