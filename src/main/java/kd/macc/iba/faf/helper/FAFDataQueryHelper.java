/*
 * Filters used when querying model data by dimension.
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.system.Dimension;

public class FAFDataQueryHelper {

    private FAFDataQueryHelper() {
    }

    /**
     * The members a dimension's F7 offers: those its own limit allows (adjusting periods left out),
     * all members when it sets none.
     */
    public static QFilter getDimensionF7SelectQFilter(DynamicObject dimension) {
        QFilter filter = Dimension.create(dimension).getOriginQFilter(true);
        return filter == null ? QFilter.of("1=1") : filter;
    }
}
