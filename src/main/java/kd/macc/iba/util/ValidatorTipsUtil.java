/*
 * Tips for checks that stop an action. isModelNewVersion tells whether an analysis model was built
 * in the current model version ("1"): data can only be fetched for such models, so any other
 * version, or a model that no longer exists, gets a message; a current model gets "".
 */
package kd.macc.iba.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ValidatorTipsUtil {

    /** 当前版本的分析模型 */
    public static final String MODEL_VERSION_NEW = "1";

    private ValidatorTipsUtil() {
    }

    /**
     * 校验分析模型是否为新版本
     *
     * @param analysisModelId 分析模型ID
     * @return 非新版本（或模型不存在）时的提示，新版本返回空串
     */
    public static String isModelNewVersion(Long analysisModelId) {
        if (analysisModelId == null || analysisModelId == 0L) {
            return "";
        }
        DynamicObject model = QueryServiceHelper.queryOne("iba_analysismodel", "id, number, name, version",
                new QFilter[]{new QFilter("id", "=", analysisModelId)});
        if (model == null) {
            return ResManager.loadKDString("分析模型不存在，可能已被删除。", "ValidatorTipsUtil_0", "macc-iba-common");
        }
        if (!MODEL_VERSION_NEW.equals(model.getString("version"))) {
            return String.format(ResManager.loadKDString("分析模型“%s”为旧版本模型，不支持该操作，请使用新版本的分析模型。",
                    "ValidatorTipsUtil_1", "macc-iba-common"), model.getString("name"));
        }
        return "";
    }
}
