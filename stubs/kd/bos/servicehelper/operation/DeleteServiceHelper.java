// Stands in for the platform's DeleteServiceHelper: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }
}
