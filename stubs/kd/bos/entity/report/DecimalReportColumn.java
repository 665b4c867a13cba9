// Stands in for the platform's DecimalReportColumn: a report column of a decimal field, with its scale and zero display.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private boolean noDisplayScaleZero;
    private boolean needFormat;

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }
}
