/*
 * Queries about analysis models for pickers and lists.
 */
package kd.macc.iba.faf.designer;

import kd.bos.orm.query.QFilter;

public class ModelBusinessServiceHelper {

    private ModelBusinessServiceHelper() {
    }

    /**
     * The analysis models that can be used, i.e. whose data tables are created; of that analysis
     * system when one is given (a null or 0 id gives the models of every system).
     */
    public static QFilter getAllModelQFilter(Object anaSystemId) {
        QFilter filter = new QFilter("tablenumberview", "is not null", null).and(new QFilter("tablenumberview", "!=", ""))
                .and(new QFilter("tablenumberview", "!=", " "));
        if (anaSystemId != null && !"0".equals(String.valueOf(anaSystemId))) {
            filter.and(new QFilter("analysis_system", "=", anaSystemId));
        }
        return filter;
    }
}
