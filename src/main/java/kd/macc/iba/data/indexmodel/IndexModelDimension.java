/*
 * The dimensions of an index model (entity iba_indexmodel, entry dimensionentry), by dimension
 * number in the model's order, each with its necessity (necessity_dim "0" org, "1" period), and
 * the period dimension singled out.
 */
package kd.macc.iba.data.indexmodel;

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

public class IndexModelDimension {

    public static final String ENTITY = "iba_indexmodel";
    public static final String ENTRY_DIMENSION = "dimensionentry";
    public static final String F_DIMENSION = "dimension";
    public static final String F_NECESSITY = "necessity_dim";

    /**
     * Keyed by dimension number. If two rows share a number, the later row's value replaces the
     * earlier one, but the entry keeps its first position, as LinkedHashMap does on re-put.
     */
    private final LinkedHashMap<String, IMDimension> dimensionMap = new LinkedHashMap<>();

    public IndexModelDimension(Long indexModelId) {
        // A null id passes null to the other constructor, which throws. So does an id for which
        // the cache loads nothing.
        this(indexModelId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(indexModelId, ENTITY));
    }

    public IndexModelDimension(DynamicObject indexModel) {
        if (indexModel == null) {
            throw new KDBizException(ResManager.loadKDString("指标模型不存在。", "IndexModelDimension_0", "macc-iba-common"));
        }
        DynamicObjectCollection rows = indexModel.getDynamicObjectCollection(ENTRY_DIMENSION);
        // A model with no dimension entry gives an empty map rather than an error. getPeriodDim on
        // it then throws.
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject dimension = row.getDynamicObject(F_DIMENSION);
            if (dimension == null) {
                continue;
            }
            Dimension dim = new Dimension(dimension);
            // The necessity code is converted once here, so later lookups compare enum constants
            // with ==.
            dimensionMap.put(dim.getNumber(), new IMDimension(dim, DimensionNecessityEnum.getEnum(row.getString(F_NECESSITY))));
        }
    }

    /**
     * 模型维度：维度编码 -> 维度，按模型中的顺序
     */
    public LinkedHashMap<String, IMDimension> getDimensionMap() {
        // The live map is returned, so changes a caller makes to it alter this object.
        return dimensionMap;
    }

    public List<String> getDimensionNumberList() {
        // Returns a copy of the keys in model order, so editing the list leaves the map untouched.
        return new ArrayList<>(dimensionMap.keySet());
    }

    /**
     * 必要性为该值的维度，没有时为 null
     */
    public Dimension getNecessityDim(DimensionNecessityEnum necessity) {
        // Returns the first match in model order. Passing null matches the first dimension whose
        // necessity is null.
        for (IMDimension imDimension : dimensionMap.values()) {
            if (imDimension.getNecessity() == necessity) {
                return imDimension.getDimension();
            }
        }
        return null;
    }

    /**
     * 期间维度；模型未设置时报错
     */
    public Dimension getPeriodDim() {
        // Built on getNecessityDim, so a model without a period row, or without any rows, fails
        // here with a business exception.
        Dimension periodDim = getNecessityDim(DimensionNecessityEnum.PERIOD);
        if (periodDim == null) {
            throw new KDBizException(ResManager.loadKDString("指标模型未设置期间维度。", "IndexModelDimension_1", "macc-iba-common"));
        }
        return periodDim;
    }
}
