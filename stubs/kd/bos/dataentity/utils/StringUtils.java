// Stands in for the platform's StringUtils: the text checks and helpers the callers use.
package kd.bos.dataentity.utils;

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

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String lowerCase(String text) {
        return org.apache.commons.lang3.StringUtils.lowerCase(text);
    }
}
