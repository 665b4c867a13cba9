/*
 * A range of days from a start date to an end date, either end possibly open (null). The dates are
 * read as days of the system time zone.
 */
package kd.macc.iba.data;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;

    public DateRange() {
    }

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** 开始日，未设置时为 null */
    public LocalDate getStartLocalDate() {
        return toLocalDate(startDate);
    }

    /** 结束日，未设置时为 null */
    public LocalDate getEndLocalDate() {
        return toLocalDate(endDate);
    }

    private static LocalDate toLocalDate(Date date) {
        if (date == null) {
            return null;
        }
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
