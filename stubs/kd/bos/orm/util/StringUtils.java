// Stands in for the platform's orm StringUtils: text checks.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object text) {
        return text == null || text.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(Object text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object text) {
        return !isBlank(text);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }
}
