/*
 * An elementary index: an aggregate (sum, count, ...) of one measure of its source model, over
 * the rows its condition lets through. Its dimensions are the source model's.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.BusinessCRCondition;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.common.FAFUtils;

public class EIndex extends Index {

    private IndexSourceModel model;

    public EIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * The source model, or null when the index names none.
     */
    public IndexSourceModel getModel() {
        if (model == null) {
            String modeltype = dynamic.getString("modeltype");
            Object source = IndexSourceModel.MODELTYPE_ANALYSIS.equals(modeltype) ? dynamic.get("model") : dynamic.get("getvmodel");
            if (source == null) {
                return null;
            }
            model = BusinessDynamicFactory.createIndexSourceModel(modeltype, source);
        }
        return model;
    }

    public BusinessCRCondition getCRCondition() {
        IndexSourceModel sourceModel = getModel();
        return new BusinessCRCondition(dynamic.getString(FAFUtils.bigTextField("dimensioncondition")),
                sourceModel == null ? null : sourceModel.getEntitynumber());
    }

    public String getAggregate() {
        return dynamic.getString("aggregate");
    }

    /**
     * The measure that is aggregated, or null (a count needs none).
     */
    public Measure getAggMeasure() {
        Object measure = dynamic.get("aggmeasure");
        return FAFUtils.idNotNull(measure) ? Measure.create(measure) : null;
    }

    @Override
    public List<Dimension> getDimensions() {
        return getModel().getDimensions();
    }

    @Override
    public Dimension getOrg() {
        return getModel().getOrgDimension();
    }

    @Override
    public Dimension getPeriod() {
        return getModel().getPeriodDimension();
    }
}
