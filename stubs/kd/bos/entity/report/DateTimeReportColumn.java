// Stands in for the platform's DateTimeReportColumn: a report column of a date field, with its display mask.
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private boolean needFormat;
    private String mask;

    public boolean isNeedFormat() {
        return needFormat;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
