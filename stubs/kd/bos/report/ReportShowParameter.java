// Stands in for the platform's ReportShowParameter: the show parameter of a report form with its query parameter.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;
    private boolean linkQuery;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public boolean isLinkQuery() {
        return linkQuery;
    }

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }
}
