/*
 * Date arithmetic helpers.
 */
package kd.macc.iba.faf.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /**
     * The start (00:00) of the day that lies days after the given date; null stays null.
     */
    public static Date getNextDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
