/*
 * Looks after the data table of a get-value model: delete drops it, with its rows, once the
 * model itself is deleted.
 */
package kd.macc.iba.faf.designer.getv;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class GetValueModelMetaDesigner {

    private static final Log logger = LogFactory.getLog(GetValueModelMetaDesigner.class);

    private final GetValueModelBusinessDynamic model;

    private GetValueModelMetaDesigner(GetValueModelBusinessDynamic model) {
        this.model = model;
    }

    public static GetValueModelMetaDesigner create(GetValueModelBusinessDynamic model) {
        return new GetValueModelMetaDesigner(model);
    }

    /**
     * Deletes the created table's rows; a table number set but never created has none.
     */
    public void delete() {
        String table = model.getEntitynumber();
        if (table == null) {
            return;
        }
        int count = DeleteServiceHelper.delete(table, new QFilter[0]);
        logger.info("get-value model {} table {} dropped, {} rows deleted", model.getNumber(), table, count);
    }
}
