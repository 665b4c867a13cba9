// Stands in for the platform's report view: a report form whose query runs its data plug-in between the plug-ins' verifyQuery/beforeQuery and afterQuery.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam;
    private DataSet result;
    private AbstractReportListDataPlugin dataPlugIn;

    @Override
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            if (getFormShowParameter() instanceof ReportShowParameter
                    && ((ReportShowParameter) getFormShowParameter()).getQueryParam() != null) {
                queryParam = ((ReportShowParameter) getFormShowParameter()).getQueryParam();
            } else {
                queryParam = new ReportQueryParam();
                // the host hands the report's custom parameters on to its query
                if (getFormShowParameter() != null && getFormShowParameter().getCustomParams() != null) {
                    queryParam.getCustomParam().putAll(getFormShowParameter().getCustomParams());
                }
            }
        }
        return queryParam;
    }

    /** A linked query: the form's head fields take the values of the filter it was opened with. */
    public void applyFilterToModel() {
        if (getModel() == null || getQueryParam().getFilter() == null) {
            return;
        }
        getModel().beginInit();
        try {
            for (FilterItemInfo item : getQueryParam().getFilter().getFilterItems()) {
                if (item.getPropName() != null && item.getValue() != null) {
                    getModel().getDataEntity().set(item.getPropName(), item.getValue());
                }
            }
        } finally {
            getModel().endInit();
        }
    }

    /** The data set of the last query. */
    public DataSet getResult() {
        return result;
    }

    /**
     * What the report grid shows after the last query (runner step "call view showResult"): the
     * data plug-in's columns (key:type caption), then the rows of the result.
     */
    public String showResult() throws Throwable {
        StringBuilder sb = new StringBuilder("columns");
        java.util.List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>();
        if (dataPlugIn != null) {
            columns = dataPlugIn.getColumns(designerColumns());
            for (kd.bos.entity.report.AbstractReportColumn column : columns) {
                sb.append(' ').append(column);
                if (column instanceof kd.bos.entity.report.ReportColumn) {
                    sb.append(' ').append(((kd.bos.entity.report.ReportColumn) column).getCaption());
                }
                sb.append(';');
            }
        }
        sb.append('\n').append(result);
        return sb.append(showGrid(columns)).toString();
    }

    /** The grid columns the report's metadata declares, handed to the data plug-in's getColumns as the designer's are. */
    private java.util.List<kd.bos.entity.report.AbstractReportColumn> designerColumns() {
        java.util.List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>();
        com.alibaba.fastjson.JSONObject declared = getFormConfig() == null ? new com.alibaba.fastjson.JSONObject() : getFormConfig().getColumns();
        for (String key : declared.keySet()) {
            com.alibaba.fastjson.JSONObject spec = declared.getJSONObject(key);
            kd.bos.entity.report.ReportColumn column = new kd.bos.entity.report.ReportColumn();
            column.setFieldKey(key);
            column.setFieldType(spec.getString("type"));
            column.setCaption(new kd.bos.dataentity.entity.LocaleString(spec.getString("caption")));
            column.setHyperlink(spec.getBooleanValue("hyperlink"));
            columns.add(column);
        }
        return columns;
    }

    /**
     * How the grid shows the result: the plug-ins' afterCreateColumn and setSortAndFilter on the
     * columns, then packageData on every cell; adds the link columns, the filterable columns and,
     * per row, the cells shown with another value or without their link.
     */
    private String showGrid(java.util.List<kd.bos.entity.report.AbstractReportColumn> columns) {
        java.util.List<kd.bos.report.events.SortAndFilterEvent> sorts = new ArrayList<>();
        java.util.List<kd.bos.entity.report.ReportColumn> shown = new ArrayList<>();
        for (kd.bos.entity.report.AbstractReportColumn column : columns) {
            if (column instanceof kd.bos.entity.report.ReportColumn) {
                shown.add((kd.bos.entity.report.ReportColumn) column);
                sorts.add(new kd.bos.report.events.SortAndFilterEvent(((kd.bos.entity.report.ReportColumn) column).getFieldKey()));
            }
        }
        java.util.List<AbstractReportFormPlugin> plugIns = new ArrayList<>();
        for (AbstractFormPlugin plugIn : getPlugIns()) {
            if (plugIn instanceof AbstractReportFormPlugin) {
                plugIns.add((AbstractReportFormPlugin) plugIn);
                ((AbstractReportFormPlugin) plugIn).afterCreateColumn(new kd.bos.report.events.CreateColumnEvent(this, columns));
                ((AbstractReportFormPlugin) plugIn).setSortAndFilter(sorts);
            }
        }
        StringBuilder sb = new StringBuilder("\nlinks");
        for (kd.bos.entity.report.ReportColumn column : shown) {
            if (column.isHyperlink()) {
                sb.append(' ').append(column.getFieldKey());
            }
        }
        sb.append("\nfilterable");
        for (kd.bos.report.events.SortAndFilterEvent sort : sorts) {
            if (sort.isFilter()) {
                sb.append(' ').append(sort.getColumnName());
            }
        }
        if (result == null || plugIns.isEmpty()) {
            return sb.toString();
        }
        int index = 0;
        for (kd.bos.algo.Row row : result.copy()) {
            kd.bos.dataentity.entity.DynamicObject rowData = new kd.bos.dataentity.entity.DynamicObject();
            for (String field : result.getRowMeta().getFieldNames()) {
                rowData.set(field, row.get(field));
            }
            StringBuilder cells = new StringBuilder();
            for (kd.bos.entity.report.ReportColumn column : shown) {
                kd.bos.entity.datamodel.events.PackageDataEvent cell =
                        new kd.bos.entity.datamodel.events.PackageDataEvent(column, rowData, index, null);
                for (AbstractReportFormPlugin plugIn : plugIns) {
                    plugIn.packageData(cell);
                }
                if (cell.getFormatValue() != null) {
                    cells.append(' ').append(column.getFieldKey()).append('=').append(cell.getFormatValue());
                }
                if (column.isHyperlink() && cell.getNoLinkKey().contains(column.getFieldKey())) {
                    cells.append(' ').append(column.getFieldKey()).append(" no link");
                }
            }
            if (cells.length() > 0) {
                sb.append("\nrow ").append(index).append(':').append(cells);
            }
            index++;
        }
        return sb.toString();
    }

    /**
     * A click on a link cell of the report grid (runner step "call view clickResultLink <field> <row>"):
     * the rows of the last query, as the plug-ins' processRowData leave them, and the clicked one
     * handed to the grid's link listeners.
     */
    public void clickResultLink(String fieldName, int rowIndex) throws Throwable {
        // a basedata column's cell holds its object, as the grid shows it
        Map<String, String> basedata = new java.util.HashMap<>();
        for (kd.bos.entity.report.AbstractReportColumn column : dataPlugIn.getColumns(designerColumns())) {
            if (column instanceof kd.bos.entity.report.ReportColumn && ((kd.bos.entity.report.ReportColumn) column).getEntityId() != null
                    && "basedata".equals(((kd.bos.entity.report.ReportColumn) column).getFieldType())) {
                basedata.put(((kd.bos.entity.report.ReportColumn) column).getFieldKey(), ((kd.bos.entity.report.ReportColumn) column).getEntityId());
            }
        }
        kd.bos.algo.DataSet rows = result.copy();
        String[] names = rows.getRowMeta().getFieldNames();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type =
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow");
        kd.bos.dataentity.entity.DynamicObjectCollection grid = new kd.bos.dataentity.entity.DynamicObjectCollection(type, null);
        for (kd.bos.algo.Row row : rows) {
            kd.bos.dataentity.entity.DynamicObject data = new kd.bos.dataentity.entity.DynamicObject(type);
            for (String name : names) {
                Object value = row.get(name);
                if (basedata.containsKey(name) && value != null && !(value instanceof kd.bos.dataentity.entity.DynamicObject)) {
                    value = kd.bos.orm.ORM.loadOne(basedata.get(name), value);
                }
                data.getValues().put(name, value);
            }
            grid.add(data);
        }
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugIn).processRowData(getPageId(), grid, getQueryParam());
            }
        }
        ((kd.bos.report.ReportList) getControl("reportlistap")).fireHyperLinkClick(fieldName, rowIndex, grid.get(rowIndex));
    }

    /**
     * Runs the query: the filter takes the form's head values, every plug-in's verifyQuery must
     * pass; then beforeQuery, the data plug-in, afterQuery.
     */
    @Override
    public void refresh() {
        try {
            query();
        } catch (kd.bos.exception.KDBizException e) {
            // the host shows a business error of the query to the user
            showErrorNotification(e.getMessage());
        }
    }

    private void query() {
        ReportQueryParam param = getQueryParam();
        FilterInfo filter = param.getFilter();
        if (filter == null) {
            filter = new FilterInfo();
            param.setFilter(filter);
        }
        if (getModel() != null) {
            for (Map.Entry<String, Object> value : getModel().getDataEntity().getValues().entrySet()) {
                if ("id".equals(value.getKey())) {
                    continue;
                }
                FilterItemInfo item = filter.getFilterItem(value.getKey());
                Object filterValue = value.getValue();
                if (filterValue instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
                    // a multi-select head field filters by the basedata objects it holds (none picked: no value)
                    kd.bos.dataentity.entity.DynamicObjectCollection picked = new kd.bos.dataentity.entity.DynamicObjectCollection();
                    for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) filterValue) {
                        if (row.get("fbasedataid") instanceof kd.bos.dataentity.entity.DynamicObject) {
                            picked.add((kd.bos.dataentity.entity.DynamicObject) row.get("fbasedataid"));
                        }
                    }
                    filterValue = picked.isEmpty() ? null : picked;
                }
                if (item == null) {
                    filter.addFilterItem(value.getKey(), filterValue);
                } else {
                    item.setValue(filterValue);
                }
            }
        }
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugIn).verifyQuery(param)) {
                addAction("query refused");
                return;
            }
        }
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugIn).beforeQuery(param);
            }
        }
        String dataPlugin = getFormConfig() == null ? null : getFormConfig().getDataPlugin();
        if (dataPlugin != null) {
            try {
                AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(dataPlugin)
                        .getDeclaredConstructor().newInstance();
                plugin.setQueryParam(param);
                dataPlugIn = plugin;
                result = plugin.query(param, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create report data plug-in " + dataPlugin, e);
            } catch (Throwable e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
        }
        addAction("query " + (dataPlugin == null ? "without data plug-in" : dataPlugin));
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugIn).afterQuery(param);
            }
        }
    }
}
