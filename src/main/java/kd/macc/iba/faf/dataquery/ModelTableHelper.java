/*
 * Whether analysis models have their data tables created (tablenumberview set).
 */
package kd.macc.iba.faf.dataquery;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ModelTableHelper {

    private ModelTableHelper() {
    }

    /**
     * The analysis models whose tables are created.
     */
    public static QFilter tableCreatedQFilter() {
        return new QFilter("tablenumberview", "is not null", null).and(new QFilter("tablenumberview", "!=", ""))
                .and(new QFilter("tablenumberview", "!=", " "));
    }

    public static boolean isTableCreated(Long modelId) {
        if (modelId == null) {
            return false;
        }
        return QueryServiceHelper.exists("iba_analysismodel", new QFilter[]{new QFilter("id", "=", modelId), tableCreatedQFilter()});
    }
}
