// Stands in for the platform's DBServiceHelper: new long ids from the store's counter.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ORM.nextId();
    }
}
