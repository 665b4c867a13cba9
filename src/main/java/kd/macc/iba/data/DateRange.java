/*
 * A range of days from a start date to an end date, either end possibly open (null). The dates are
 * read as days of the system time zone.
 */
package kd.macc.iba.data;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.macc.iba.faf.fas.dto.FAFDateRange;

public class DateRange extends FAFDateRange {

    private static final long serialVersionUID = 1L;

    public DateRange(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    /** 开始日，未设置时为 null */
    public LocalDate getStartLocalDate() {
        return toLocalDate(getStartDate());
    }

    /** 结束日，未设置时为 null */
    public LocalDate getEndLocalDate() {
        return toLocalDate(getEndDate());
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
