/*
 * Creates the business wrappers of indexes and of the models indexes take their data from.
 */
package kd.macc.iba.faf.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.index.CIndex;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.fas.enums.FAFIndexCategoryEnum;

public class BusinessDynamicFactory {

    private BusinessDynamicFactory() {
    }

    /**
     * The index of that id (or record): elementary indexes give an EIndex, the others a CIndex.
     */
    public static Index createIndex(Object pkOrDynamic) {
        DynamicObject dy = BusinessDynamic.load(pkOrDynamic, Index.ENTITY);
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标（%s）不存在。", "BusinessDynamicFactory_0",
                    "macc-iba-formplugin"), pkOrDynamic));
        }
        if (FAFIndexCategoryEnum.ELEMENTARY.eq(dy.getString("category"))) {
            return new EIndex(dy);
        }
        return new CIndex(dy);
    }

    /**
     * Model type "0" gives the analysis model, any other the get-value model, of that id or record.
     */
    public static IndexSourceModel createIndexSourceModel(String modeltype, Object model) {
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“分析模型”。", "BusinessDynamicFactory_1",
                    "macc-iba-formplugin"));
        }
        if (IndexSourceModel.MODELTYPE_ANALYSIS.equals(modeltype)) {
            return ModelBusinessDynamic.create(model);
        }
        return GetValueModelBusinessDynamic.create(model);
    }

    /**
     * The source model an index record (possibly unsaved) points at.
     */
    public static IndexSourceModel createIndexSourceModelByIndex(DynamicObject index) {
        String modeltype = index.getString("modeltype");
        Object model = IndexSourceModel.MODELTYPE_ANALYSIS.equals(modeltype) ? index.get("model") : index.get("getvmodel");
        if (model == null) {
            String tip = IndexSourceModel.MODELTYPE_ANALYSIS.equals(modeltype)
                    ? ResManager.loadKDString("请先选择“分析模型”。", "BusinessDynamicFactory_1", "macc-iba-formplugin")
                    : ResManager.loadKDString("请先选择“获值模型”。", "BusinessDynamicFactory_2", "macc-iba-formplugin");
            throw new KDBizException(tip);
        }
        return createIndexSourceModel(modeltype, model);
    }
}
