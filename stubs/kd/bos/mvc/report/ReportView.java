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

    @Override
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            if (getFormShowParameter() instanceof ReportShowParameter
                    && ((ReportShowParameter) getFormShowParameter()).getQueryParam() != null) {
                queryParam = ((ReportShowParameter) getFormShowParameter()).getQueryParam();
            } else {
                queryParam = new ReportQueryParam();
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
     * Runs the query: the filter takes the form's head values, every plug-in's verifyQuery must
     * pass; then beforeQuery, the data plug-in, afterQuery.
     */
    @Override
    public void refresh() {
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
                if (item == null) {
                    filter.addFilterItem(value.getKey(), value.getValue());
                } else {
                    item.setValue(value.getValue());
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
