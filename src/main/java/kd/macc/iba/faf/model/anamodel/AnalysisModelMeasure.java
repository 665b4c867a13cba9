/*
 * The measures of an analysis model (entity iba_analysismodel, entry measure_entry), in the
 * model's order, with the ordinary (stored) ones singled out.
 */
package kd.macc.iba.faf.model.anamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AnalysisModelMeasure {

    /**
     * Entry order is kept, and rows with an empty measure are left out.
     */
    private final List<Measure> measures = new ArrayList<>();

    public AnalysisModelMeasure(Long modelId) {
        // A null id hands null to the other constructor, which throws the missing-model error.
        this(modelId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(modelId, "iba_analysismodel"));
    }

    public AnalysisModelMeasure(DynamicObject model) {
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "AnalysisModelMeasure_0", "macc-iba-formplugin"));
        }
        DynamicObjectCollection rows = model.getDynamicObjectCollection("measure_entry");
        // A model with no measure entry gives an empty list instead of an error.
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject measure = row.getDynamicObject("measure");
            if (measure != null) {
                measures.add(new Measure(measure));
            }
        }
    }

    public List<Measure> getMeasures() {
        // The live list is returned, so a caller's changes alter this object.
        return measures;
    }

    public List<String> getMeasureNumberList() {
        // The numbers come in measure order, and duplicates are kept.
        List<String> numbers = new ArrayList<>(measures.size());
        for (Measure measure : measures) {
            numbers.add(measure.getNumber());
        }
        return numbers;
    }

    /**
     * 普通（存储值的）度量的编码
     */
    public List<String> getOrdMeasureNumberList() {
        // Only measures that isOrdMeasure accepts are kept, in order. For example, A ordinary, B
        // calculated and C ordinary give [A, C].
        List<String> numbers = new ArrayList<>(measures.size());
        for (Measure measure : measures) {
            if (measure.isOrdMeasure()) {
                numbers.add(measure.getNumber());
            }
        }
        return numbers;
    }
}
