/*
 * Report data source for the join-table trial query. It builds the join service from the
 * JoinTableDTO JSON in the query's custom params, runs the test query and returns at most 1000
 * rows. The columns then come from the same service instance that query built.
 */
package kd.macc.iba.system.getmodel;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.getv.join.JoinTableServiceImpl;

public class JoinTableQueryTestRptListPlugin extends AbstractReportListDataPlugin {

    private JoinTableServiceImpl joinTableService;

    @Override
    public DataSet query(final ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            joinTableService = new JoinTableServiceImpl((String) queryParam.getCustomParam().get("JoinTableDTO"));
            DataSet dataSet = joinTableService.testQuery();
            // Only the first 1000 rows are returned, which keeps the trial result small.
            return dataSet.limit(0, 1000);
        } catch (Exception ex) {
            String message = ex.getMessage();
            // A trailing full-width full stop is trimmed before the message is wrapped in the
            // business exception.
            if (message != null && message.endsWith("。")) {
                message = message.substring(0, message.length() - 1);
            }
            throw new KDBizException(ex, new ErrorCode("pa.excepiton", message));
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> headColumns) throws Throwable {
        // Before query has run there is no service, so the default head columns are used.
        if (joinTableService == null) {
            return super.getColumns(headColumns);
        }
        return joinTableService.buildColumns();
    }

}
