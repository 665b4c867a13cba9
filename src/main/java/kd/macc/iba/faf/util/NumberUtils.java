/*
 * Number conversions of loosely typed values.
 */
package kd.macc.iba.faf.util;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The value as a long: null, blank and non-numeric text give 0.
     */
    public static long nullToLongZero(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        try {
            return text.isEmpty() ? 0L : Long.parseLong(text);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }
}
