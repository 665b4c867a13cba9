/*
 * Reads an analysis system (iba_anasystemsetting) and counts what it holds.
 */
package kd.macc.iba.faf.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFAnasystemSettingHelper {

    public static final String ENTITY = "iba_anasystemsetting";

    /** The entities an analysis system holds, with the field that names the system in each. */
    private static final String[][] PROPERTY_ENTITIES = {
        {"iba_dimension", "system"},
        {"iba_measure", "system"},
        {"iba_analysismodel", "analysis_system"},
        {"iba_mappingrelationship", "anasystem"},
        {"iba_syncdataschema", "model"}
    };

    private FAFAnasystemSettingHelper() {
    }

    public static DynamicObject getAnasystemSettingById(Long anaSystemId) {
        DynamicObject dy = anaSystemId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(anaSystemId, ENTITY);
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("分析体系不存在，可能已被删除。", "FAFAnasystemSettingHelper_0", "macc-iba-formplugin"));
        }
        return dy;
    }

    /**
     * How many dimensions, measures, models, mapping relationships and sync schemes the system
     * has, by entity number.
     */
    public static Map<String, Integer> getAnaSystemEachPropertyCount(Long anaSystemId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String[] entity : PROPERTY_ENTITIES) {
            counts.put(entity[0], QueryServiceHelper.query(entity[0], "id",
                    new QFilter[]{new QFilter(entity[1], "=", anaSystemId)}).size());
        }
        return counts;
    }
}
