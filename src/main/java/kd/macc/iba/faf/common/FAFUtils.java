/*
 * Small helpers shared by the analysis framework's plug-ins and services: unchecked casts of
 * values taken from maps and callbacks, the key of a large text field's companion "_tag" field,
 * turning exceptions into business exceptions or shown messages, id checks and the time-section
 * filter of a date range.
 */
package kd.macc.iba.faf.common;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.fas.dto.FAFDateRange;

public class FAFUtils {

    private static final String TAG_SUFFIX = "_tag";

    private FAFUtils() {
    }

    /**
     * Unchecked cast of a value read from a map, a callback or a deserialized JSON.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }

    /**
     * The key of the large text field that goes with a field: "dimensioncondition" gives
     * "dimensioncondition_tag".
     */
    public static String bigTextField(String field) {
        return field + TAG_SUFFIX;
    }

    /**
     * A business exception is passed on as it is; any other is wrapped with its tip message.
     */
    public static KDBizException bizExption(Exception ex) {
        if (ex instanceof KDBizException) {
            return (KDBizException) ex;
        }
        return new KDBizException(ex, new ErrorCode("faf.exception", getExceptionTipMessage(ex)));
    }

    /**
     * The message of the exception (or of its deepest cause when it has none of its own).
     */
    public static String getExceptionTipMessage(Throwable ex) {
        if (ex == null) {
            return "";
        }
        Throwable current = ex;
        String message = current.getMessage();
        while ((message == null || message.trim().isEmpty()) && current.getCause() != null
                && current.getCause() != current) {
            current = current.getCause();
            message = current.getMessage();
        }
        if (message == null || message.trim().isEmpty()) {
            message = String.format(ResManager.loadKDString("系统异常：%s。", "FAFUtils_0", "macc-iba-formplugin"),
                    current.getClass().getSimpleName());
        }
        return message;
    }

    /**
     * The description followed by the exception's message, ending with one full stop.
     */
    public static String endStopSymbol(String desc, Exception ex) {
        StringBuilder sb = new StringBuilder();
        if (desc != null) {
            sb.append(desc);
        }
        sb.append(getExceptionTipMessage(ex));
        String text = sb.toString().trim();
        while (text.endsWith("。") || text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "。";
    }

    /**
     * True for an id that is set: not null, not blank and not zero.
     */
    public static boolean idNotNull(Object id) {
        if (id == null) {
            return false;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() != 0L;
        }
        String text = String.valueOf(id).trim();
        return !text.isEmpty() && !"0".equals(text);
    }

    /**
     * field >= the start day and field < the day after the end day, so the whole end day counts.
     * An open side gives no condition on that side; an empty range gives an always-true filter.
     */
    public static QFilter timeSection(String field, FAFDateRange dateRange) {
        QFilter filter = null;
        Date start = dateRange == null ? null : dateRange.getStartDate();
        Date end = dateRange == null ? null : dateRange.getEndDate();
        if (start != null) {
            filter = new QFilter(field, ">=", startOfDay(start, 0));
        }
        if (end != null) {
            QFilter endFilter = new QFilter(field, "<", startOfDay(end, 1));
            filter = filter == null ? endFilter : filter.and(endFilter);
        }
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }

    private static Date startOfDay(Date date, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        return calendar.getTime();
    }
}
