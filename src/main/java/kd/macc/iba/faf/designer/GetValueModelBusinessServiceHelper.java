/*
 * Queries about get-value models for pickers.
 */
package kd.macc.iba.faf.designer;

import kd.bos.orm.query.QFilter;

public class GetValueModelBusinessServiceHelper {

    private GetValueModelBusinessServiceHelper() {
    }

    /**
     * The get-value models that can be used, i.e. whose data tables are created; of that analysis
     * system when one is given.
     */
    public static QFilter getAllModelQFilter(Object systemId) {
        QFilter filter = new QFilter("tablenumberview", "is not null", null).and(new QFilter("tablenumberview", "!=", ""))
                .and(new QFilter("tablenumberview", "!=", " "));
        if (systemId != null && !"0".equals(String.valueOf(systemId))) {
            filter.and(new QFilter("system", "=", systemId));
        }
        return filter;
    }
}
