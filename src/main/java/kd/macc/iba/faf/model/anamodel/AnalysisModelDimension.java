/*
 * The dimensions of an analysis model (entity iba_analysismodel, entry dimension_entry), in the
 * model's order, with the period dimension (necessity "1") singled out.
 */
package kd.macc.iba.faf.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class AnalysisModelDimension {

    /**
     * Keys are dimension numbers in entry order; a repeated number keeps its first position but
     * holds the later Dimension.
     */
    private final LinkedHashMap<String, Dimension> dimensionMap = new LinkedHashMap<>();
    /**
     * Stays null until a row's necessity is the period code; with several such rows, the last one
     * wins.
     */
    private Dimension periodDim;

    public AnalysisModelDimension(Long modelId) {
        // A null id skips the load and gets the same error as a model that cannot be found.
        DynamicObject model = modelId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(modelId, "iba_analysismodel");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "AnalysisModelDimension_0", "macc-iba-formplugin"));
        }
        DynamicObjectCollection rows = model.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject row : rows) {
            Object value = row.get("dimension");
            // The dimension field may hold a loaded record or only its id; an id is loaded from
            // cache as iba_dimension, and a row whose dimension is empty or cannot be found is
            // skipped.
            DynamicObject dimension = value instanceof DynamicObject || value == null ? (DynamicObject) value
                    : BusinessDataServiceHelper.loadSingleFromCache(value, "iba_dimension");
            if (dimension == null) {
                continue;
            }
            Dimension dim = new Dimension(dimension);
            dimensionMap.put(dimension.getString("number"), dim);
            String necessity = row.getString("necessity_dim");
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                periodDim = dim;
            }
        }
    }

    /**
     * The model's dimensions by number.
     */
    public LinkedHashMap<String, Dimension> getDimensionMap() {
        // The live map is returned, so a caller's changes alter this object.
        return dimensionMap;
    }

    public List<String> getDimensionNumberList() {
        // The copy keeps entry order, and changes to it leave the map as it is.
        return new ArrayList<>(dimensionMap.keySet());
    }

    /**
     * The period dimension; a model without one cannot be fetched by period.
     */
    public Dimension getPeriodDim() {
        // A missing period dimension fails only here, so a model without one still loads, and only
        // callers that need the period get the error.
        if (periodDim == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型未设置期间维度。", "AnalysisModelDimension_1", "macc-iba-formplugin"));
        }
        return periodDim;
    }
}
