/*
 * Queries about the analysis models of analysis systems.
 */
package kd.macc.iba.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class FAFAnalysisModelHelper {

    public static final String ENTITY = "iba_analysismodel";
    /**
     * Result fields are written under this path so that callers read them like a query row of the
     * model's dimension entry.
     */
    private static final String PREFIX = "dimension_entry.dimension.";

    private FAFAnalysisModelHelper() {
    }

    /**
     * The models (id, number, name, analysis_system) of those analysis systems.
     */
    public static DynamicObjectCollection queryModelByAnaSystem(Object[] anaSystemIds) {
        // One row per model, for models of any of the listed systems.
        return QueryServiceHelper.query(ENTITY, "id,number,name,analysis_system",
                new QFilter[]{new QFilter("analysis_system", "in", anaSystemIds)});
    }

    /**
     * The model's required period dimension: its dimension_entry.dimension id, type
     * (dimensiontype), source (dimensionsource) and group.
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId) {
        // A null model id skips the load and ends in the same exception as a model without a
        // period dimension.
        Dimension period = modelId == null ? null : ModelBusinessDynamic.create(modelId).getPeriodDimension();
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型没有期间维度。", "FAFAnalysisModelHelper_0", "macc-iba-formplugin"));
        }
        DynamicObject dimension = period.getDynamic();
        // The object is built in memory on the model's type and holds only the fields set here;
        // nothing is loaded or saved.
        DynamicObject result = new DynamicObject(new DynamicObjectType(ENTITY));
        result.set("id", modelId);
        result.set(PREFIX + "id", period.getPkValue());
        result.set(PREFIX + "number", period.getNumber());
        result.set(PREFIX + "name", period.getName());
        result.set(PREFIX + "dimensiontype", period.getDimensiontypeCode());
        result.set(PREFIX + "dimensionsource", period.getSourceEntityNumber());
        Object group = dimension.get("group");
        // The group may arrive as an object or as a bare id, and is stored as the id either way.
        result.set(PREFIX + "group", group instanceof DynamicObject ? ((DynamicObject) group).getPkValue() : group);
        return result;
    }
}
