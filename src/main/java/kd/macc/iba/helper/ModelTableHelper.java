/*
 * Tells whether the data table of a model has been created: the model names both its table entity
 * and the view its data is queried through, and the table's metadata can be found.
 */
package kd.macc.iba.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.data.ModelBusinessDynamic;

public class ModelTableHelper {

    private static final Log logger = LogFactory.getLog(ModelTableHelper.class);

    private ModelTableHelper() {
    }

    /**
     * 模型数据表是否已创建
     */
    public static boolean isTableCreated(ModelBusinessDynamic model) {
        if (model == null || StringUtils.isBlank(model.getTableNumber()) || StringUtils.isBlank(model.getTableNumberView())) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(model.getTableNumber()) != null;
        } catch (Exception ex) {
            logger.info("table of model {} not found: {}", model.getNumber(), ex.getMessage());
            return false;
        }
    }
}
