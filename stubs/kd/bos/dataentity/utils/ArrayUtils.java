// Stands in for the platform's ArrayUtils: array helpers the callers use.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class ArrayUtils {

    public static <T> T[] add(T[] array, T item) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        return result;
    }

    public static boolean contains(Object[] array, Object item) {
        if (array == null) {
            return false;
        }
        for (Object each : array) {
            if (Objects.equals(each, item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
