/*
 * Traces the rows of an analysis model back to what they were made of: the detail rows behind a
 * summary row are those with the same value in every dimension.
 */
package kd.macc.iba.faf.dataquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class ModelDataTracer {

    private final ModelBusinessDynamic model;

    private ModelDataTracer(ModelBusinessDynamic model) {
        this.model = model;
    }

    /**
     * The tracer of the analysis model given as record, wrapper or id.
     */
    public static ModelDataTracer create(Object analysisModel) {
        if (analysisModel instanceof ModelBusinessDynamic) {
            return new ModelDataTracer((ModelBusinessDynamic) analysisModel);
        }
        return new ModelDataTracer(ModelBusinessDynamic.create(analysisModel));
    }

    /**
     * One filter per dimension of the model, matching the summary row's value in it (an empty
     * value matches empty ones); null when the summary row doesn't exist.
     */
    public QFilter[] buildSummaryDimQFilter(Long summaryId) {
        List<Dimension> dimensions = model.getDimensions();
        List<String> numbers = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            numbers.add(dimension.getNumber());
        }
        if (summaryId == null || numbers.isEmpty()) {
            return null;
        }
        DynamicObject summary = QueryServiceHelper.queryOne(model.getTableNumber(), "id," + String.join(",", numbers),
                new QFilter[]{new QFilter("id", "=", summaryId)});
        if (summary == null) {
            return null;
        }
        QFilter[] filters = new QFilter[numbers.size()];
        for (int i = 0; i < numbers.size(); i++) {
            Object value = summary.get(numbers.get(i));
            filters[i] = value == null ? new QFilter(numbers.get(i), "is null", null) : new QFilter(numbers.get(i), "=", value);
        }
        return filters;
    }
}
