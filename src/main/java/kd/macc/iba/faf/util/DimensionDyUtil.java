/*
 * Reads the dimensions of an analysis model (entity iba_analysismodel, entry dimension_entry).
 */
package kd.macc.iba.faf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;

public class DimensionDyUtil {

    private DimensionDyUtil() {
    }

    /**
     * The type of the model's dimension with that necessity (org, period ...), or null when the
     * model has no such dimension.
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long analysisModelId, DimensionNecessityEnum necessity) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "iba_analysismodel");
        // An unknown model id is an error, while a model that simply lacks the dimension gives
        // null at the end.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "DimensionDyUtil_0", "macc-iba-formplugin"));
        }
        DynamicObjectCollection rows = model.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject row : rows) {
            Object value = row.get("dimension");
            // The row's dimension may already be loaded as a DynamicObject or be only its key; a
            // key is loaded from the iba_dimension cache, and a null value skips the row.
            DynamicObject dimension = value instanceof DynamicObject || value == null ? (DynamicObject) value
                    : BusinessDataServiceHelper.loadSingleFromCache(value, "iba_dimension");
            // Rows are scanned in entry order, and the first row whose necessity code matches and
            // whose type text maps to an enum wins; a matching row with an unknown type falls
            // through to later rows.
            if (dimension != null && necessity.getCode().equals(row.getString("necessity_dim"))) {
                String type = dimension.getString("dimensiontype");
                for (DimensionTypeEnum typeEnum : DimensionTypeEnum.values()) {
                    // Enum codes are compared as text, so a code 1 matches a stored "1".
                    if (String.valueOf(typeEnum.getCode()).equals(type)) {
                        return typeEnum;
                    }
                }
            }
        }
        return null;
    }
}
