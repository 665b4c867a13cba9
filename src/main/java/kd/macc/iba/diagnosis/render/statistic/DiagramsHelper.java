/*
 * Loads a display list (iba_diagrams_data) by its number for the diagram event processors, and
 * raises a business error when it does not exist.
 */
package kd.macc.iba.diagnosis.render.statistic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 展示清单（iba_diagrams_data）读取
 */
public class DiagramsHelper {

    public static final String DIAGRAMS_ENTITY_NAME = "iba_diagrams_data";

    private static final String FIELDS = "id,number,indexdatas_tag,indexid,manageid,indexname,statisticobj_tag,indexparam_tag";

    private DiagramsHelper() {
    }

    /**
     * 按编号取展示清单，不存在时报错
     */
    public static DynamicObject getDiagramsData(String number) {
        DynamicObject diagramsData = BusinessDataServiceHelper.loadSingle(DIAGRAMS_ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("number", "=", number)});
        if (diagramsData == null) {
            throw new KDBizException(ResManager.loadKDString("当前数据不存在。", "DiagramsHelper_0", "macc-iba-business"));
        }
        return diagramsData;
    }
}
