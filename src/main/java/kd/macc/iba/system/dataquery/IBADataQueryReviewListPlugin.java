/*
 * Data of the data review report (iba_data_query): the summary rows of the chosen analysis model's
 * data table, limited to the chosen organizations (the model's org dimension), the period (its
 * period dimension) or the date range on it, and any custom filter a link query brought. The
 * columns are the row id (hidden), the model's dimensions and its measures; the measures are links
 * to the detail of their row.
 */
package kd.macc.iba.system.dataquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.util.ReportColumnHelper;

/**
 * Reads only the filter items that IBADataQueryReviewFormPlugin.verifyQuery adds, under the same
 * constant keys.
 */
public class IBADataQueryReviewListPlugin extends AbstractReportListDataPlugin {

    /**
     * The model's column view, shared by query and getColumns of the same plugin instance so the
     * model is not loaded twice.
     */
    private ModelReportColumn modelReportColumn;

    private ModelReportColumn getModelReportColumn(FilterInfo filter) {
        long modelId = filter.getLong(IBADataQueryReviewFormPlugin.F_ANAMODEL);
        // Rebuilds when nothing is cached or when the cached model differs. Both ids are compared
        // as strings, so a cached key 100L and a filter value 100 match whatever numeric type the
        // key has.
        if (modelReportColumn == null || !String.valueOf(modelId).equals(String.valueOf(modelReportColumn.getAnalysisModel().getPkValue()))) {
            modelReportColumn = ModelReportColumn.create(modelId);
        }
        return modelReportColumn;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        ModelReportColumn columns = getModelReportColumn(filter);
        boolean showNumber = filter.getBoolean(IBADataQueryReviewFormPlugin.F_SHOWNUMBER);

        // The select list is id, then the dimension fields (with member numbers only when shown),
        // then every measure, not only the ordinary ones, so it lines up with the columns in
        // getColumns.
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(columns.buildSelectDimFields(showNumber));
        fields.addAll(columns.buildSelectMeaFields(false));

        List<QFilter> qFilters = new ArrayList<>();
        String orgField = columns.getNecessityDimNumber(DimensionNecessityEnum.ORG);
        Object orgIds = filter.getValue(IBADataQueryReviewFormPlugin.F_ORG);
        // Filters by organization only when the model has an org dimension and the list is
        // non-empty; an empty list means all organizations.
        if (orgField != null && orgIds instanceof Collection && !((Collection<?>) orgIds).isEmpty()) {
            qFilters.add(new QFilter(orgField, "in", orgIds));
        }
        String periodField = columns.getNecessityDimNumber(DimensionNecessityEnum.PERIOD);
        // The period id and the date range all act on the period dimension's field, and only when
        // the model has one; a period and a date range together are combined as conditions that
        // must all hold.
        if (periodField != null) {
            Object periodId = filter.getValue(IBADataQueryReviewFormPlugin.F_PERIOD);
            Object start = filter.getValue(IBADataQueryReviewFormPlugin.F_STARTDATE);
            Object end = filter.getValue(IBADataQueryReviewFormPlugin.F_ENDDATE);
            if (periodId != null) {
                qFilters.add(new QFilter(periodField, "=", periodId));
            }
            if (start instanceof Date) {
                qFilters.add(new QFilter(periodField, ">=", start));
            }
            if (end instanceof Date) {
                // The end date is made inclusive by comparing with less-than the next midnight:
                // one day is 24 × 3600 × 1000 = 86,400,000 ms, so an end of midnight on day D
                // keeps every row up to the end of day D.
                qFilters.add(new QFilter(periodField, "<", new Date(((Date) end).getTime() + 24L * 3600L * 1000L)));
            }
        }
        // Conditions carried in by a link query are added on top of the form's own choices.
        if (queryParam.getCustomFilter() != null) {
            qFilters.addAll(queryParam.getCustomFilter());
        }
        // Queries the model's data table, ordered by id.
        return QueryServiceHelper.queryDataSet("IBADataQueryReviewListPlugin", columns.getModelBusinessDynamic().getTableNumber(),
                String.join(",", fields), qFilters.toArray(new QFilter[0]), "id");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filter = getQueryParam().getFilter();
        ModelReportColumn modelColumns = getModelReportColumn(filter);
        boolean showNumber = filter.getBoolean(IBADataQueryReviewFormPlugin.F_SHOWNUMBER);
        List<AbstractReportColumn> allColumns = new ArrayList<>();
        allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
        allColumns.addAll(modelColumns.createDimensionColumn(showNumber, true));
        allColumns.addAll(modelColumns.createMeasureColumn(null, true, true));
        return super.getColumns(allColumns);
    }
}
