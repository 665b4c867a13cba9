/*
 * Collection conversions.
 */
package kd.macc.iba.faf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Any Number goes through longValue, so a Double 3.7 becomes 3.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The numbers (Integer, Long, numeric text ...) as Longs; nulls are dropped.
     */
    public static List<Long> convertIntegerToLong(Collection<?> values) {
        List<Long> list = new ArrayList<>();
        if (values == null) {
            return list;
        }
        for (Object value : values) {
            if (value instanceof Number) {
                list.add(((Number) value).longValue());
            } else if (value != null) {
                // Other values go through their trimmed text, so " 42 " becomes 42; text that is
                // not a whole number makes Long.valueOf throw NumberFormatException, which ends
                // the whole conversion.
                list.add(Long.valueOf(String.valueOf(value).trim()));
            }
        }
        return list;
    }
}
