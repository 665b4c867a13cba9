/*
 * An analysis model as the target of data sync: the entity its data is kept in (the summary
 * table), the system it belongs to and its designer (the model wrapper that knows its tables).
 */
package kd.macc.iba.faf.datasync.exec.data;

import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class DataSyncModel {

    private final ModelBusinessDynamic modeldesigner;

    public DataSyncModel(ModelBusinessDynamic modeldesigner) {
        this.modeldesigner = modeldesigner;
    }

    public ModelBusinessDynamic getModeldesigner() {
        return modeldesigner;
    }

    /**
     * The entity the synced data is kept in, null before the table is created.
     */
    public String getEntitynumber() {
        return modeldesigner.getTableNumberView();
    }

    public Long getSystemId() {
        Object id = modeldesigner.getAnaSystemId();
        return id == null ? null : Long.valueOf(String.valueOf(id));
    }

    public Object getPkValue() {
        return modeldesigner.getPkValue();
    }
}
