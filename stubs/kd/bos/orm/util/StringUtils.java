// Stands in for the platform's orm StringUtils: text checks.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object text) {
        return text == null || text.toString().isEmpty();
    }
}
