// Stands in for the platform's DBServiceHelper: new long ids from the store's counter.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ORM.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ORM.nextId();
        }
        return ids;
    }
}
