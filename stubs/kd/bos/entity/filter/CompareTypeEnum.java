// Stands in for the platform's CompareTypeEnum: the compare types of filter rows, by id, with the QFilter each one makes.
package kd.bos.entity.filter;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Each constant carries an id, a display name, a QFilter operator and two value flags. getById
 * scans every constant and gives null for an unknown id. A null operator marks a date range type,
 * whose bounds getDateRange works out from the system clock and time zone.
 */
public enum CompareTypeEnum {

    EQUAL("10", "等于", "=", true, false),
    NOTEQUAL("11", "不等于", "!=", true, false),
    GREATER("12", "大于", ">", true, false),
    GREATEROREQUAL("13", "大于或等于", ">=", true, false),
    LESS("14", "小于", "<", true, false),
    LESSOREQUAL("15", "小于或等于", "<=", true, false),
    IN("16", "包含任一", "in", true, true),
    NOTIN("17", "不包含任一", "not in", true, true),
    ISNULL("18", "为空", "is null", false, false),
    STARTWITH("19", "以...开始", "like", true, false),
    ISNOTNULL("20", "不为空", "is not null", false, false),
    LIKE("21", "包含", "like", true, false),
    NOTLIKE("36", "不包含", "not like", true, false),
    ENDWITH("65", "以...结束", "like", true, false),
    TODAY("-1", "今天", null, false, false),
    YESTERDAY("-2", "昨天", null, false, false),
    THISWEEK("-3", "本周", null, false, false),
    THISMONTH("-4", "本月", null, false, false),
    LASTMONTH("-5", "上月", null, false, false),
    LASTTHREEMONTH("-6", "最近三个月", null, false, false),
    THISYEAR("103", "今年", null, false, false),
    LASTYEAR("104", "去年", null, false, false);

    private final String id;
    private final String name;
    private final String operator;
    private final boolean needValue;
    private final boolean multiValue;

    CompareTypeEnum(String id, String name, String operator, boolean needValue, boolean multiValue) {
        this.id = id;
        this.name = name;
        this.operator = operator;
        this.needValue = needValue;
        this.multiValue = multiValue;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The QFilter operator; null for a date range type. */
    public String getOperator() {
        return operator;
    }

    public boolean isNeedValue() {
        return needValue;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public boolean isDateRange() {
        return operator == null;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum each : values()) {
            if (each.id.equals(id)) {
                return each;
            }
        }
        return null;
    }

    /** Start (inclusive) and end (exclusive) of a date range type, counted from today. */
    public Date[] getDateRange() {
        LocalDate today = LocalDate.now();
        LocalDate start;
        LocalDate end;
        switch (this) {
            case TODAY:
                start = today;
                end = today.plusDays(1);
                break;
            case YESTERDAY:
                start = today.minusDays(1);
                end = today;
                break;
            case THISWEEK:
                start = today.with(DayOfWeek.MONDAY);
                end = start.plusWeeks(1);
                break;
            case THISMONTH:
                start = today.withDayOfMonth(1);
                end = start.plusMonths(1);
                break;
            case LASTMONTH:
                end = today.withDayOfMonth(1);
                start = end.minusMonths(1);
                break;
            case LASTTHREEMONTH:
                // From 31 May this gives 28 February (29 in a leap year) up to the start of 1
                // June.
                start = today.minusMonths(3);
                end = today.plusDays(1);
                break;
            case THISYEAR:
                start = today.withDayOfYear(1);
                end = start.plusYears(1);
                break;
            case LASTYEAR:
                end = today.withDayOfYear(1);
                start = end.minusYears(1);
                break;
            default:
                return null;
        }
        return new Date[]{toDate(start), toDate(end)};
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
