// Stands in for the platform's ReportFilter: a report's filter panel; search() copies the form's head field values (untyped: every head value but entries) into the query filter and runs the query.
package kd.bos.report.filter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.control.Control;
import kd.bos.report.IReportView;

public class ReportFilter extends Control {

    /** Plays the search button: every head field's value becomes the filter item of its key, then the report queries. */
    public void search() {
        if (!(view instanceof IReportView)) {
            return;
        }
        IReportView reportView = (IReportView) view;
        FilterInfo filter = reportView.getQueryParam().getFilter();
        IDataModel dataModel = getModel();
        MainEntityType type = dataModel == null ? null : dataModel.getDataEntityType();
        if (type != null && !type.isUntyped()) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp || "id".equals(prop.getName())) {
                    continue;
                }
                filter.addFilterItem(prop.getName(), dataModel.getValue(prop.getName()));
            }
        } else if (dataModel != null && dataModel.getDataEntity() != null) {
            for (Map.Entry<String, Object> entry : dataModel.getDataEntity().getValues().entrySet()) {
                if (!"id".equals(entry.getKey()) && !(entry.getValue() instanceof DynamicObjectCollection
                        && !(entry.getValue() instanceof MulBasedataDynamicObjectCollection))) {
                    filter.addFilterItem(entry.getKey(), entry.getValue());
                }
            }
        }
        if (view instanceof kd.bos.mvc.form.FormView && ((kd.bos.mvc.form.FormView) view).getFormConfig() != null) {
            // the rows of the panel's filter grids become the common filters of their entities
            for (Map.Entry<String, String> control : ((kd.bos.mvc.form.FormView) view).getFormConfig().getControls().entrySet()) {
                if ("FilterGrid".equals(control.getValue())) {
                    kd.bos.form.control.FilterGrid grid = view.getControl(control.getKey());
                    kd.bos.entity.filter.FilterCondition condition = grid.getFilterGridState().getFilterCondition();
                    if (grid.getEntityNumber() != null && condition != null && condition.getFilterRow() != null
                            && !condition.getFilterRow().isEmpty()) {
                        kd.bos.entity.filter.FilterBuilder builder = new kd.bos.entity.filter.FilterBuilder(
                                kd.bos.entity.EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), condition);
                        builder.buildFilter(false);
                        if (builder.getQFilter() != null) {
                            filter.getCommFilter().put(grid.getEntityNumber(), builder.getQFilter());
                        }
                    }
                }
            }
        }
        addAction("reportFilter " + key + " search");
        reportView.refresh();
    }
}
