/*
 * Short builders of collections.
 */
package kd.macc.iba.faf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class M {

    private M() {
    }

    /**
     * A mutable list of the given objects.
     */
    public static List<Object> objectArraylist(Object... objects) {
        return objects == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objects));
    }
}
