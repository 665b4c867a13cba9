// Stands in for the platform's orm StringUtils: text checks.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object text) {
        return text == null || text.toString().isEmpty();
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }
}
