/*
 * Creates the business objects of data sync from a record or its id.
 */
package kd.macc.iba.faf.datasync;

import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class BusinessDynamicObjectFactory {

    private BusinessDynamicObjectFactory() {
    }

    /**
     * The sync view of the analysis model of that id (or record).
     */
    public static DataSyncModel createDataSyncModel(Object modelPkOrDynamic) {
        return new DataSyncModel(ModelBusinessDynamic.create(modelPkOrDynamic));
    }
}
