/*
 * Writes a risk analysis log (iba_riskanalysislog) when a risk's residual analysis row is saved:
 * the score, level, description, analyst and time, so that changes of a risk assessment can be
 * traced. RiskEdit calls it.
 */
package kd.macc.iba.rsa.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险分析日志（iba_riskanalysislog）：风险单保存残余分析行（a_name 为 "1"）后，记下当次的评分、
 * 等级、分析说明、分析人与时间，供追溯风险评估的变化。
 */
public class RiskAnalysisLogHelper {

    private static final String ENTITY_LOG = "iba_riskanalysislog";

    private RiskAnalysisLogHelper() {
    }

    /**
     * 保存一条分析日志
     *
     * @param riskId 风险单id
     * @param anaEntry 分析信息分录行（anaentryentity）
     * @return 日志id
     */
    public static Object save(Long riskId, DynamicObject anaEntry) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG);
        log.set("risk", riskId);
        log.set("analysistype", anaEntry.getString("a_name"));
        log.set("riskscore", anaEntry.getBigDecimal("a_score"));
        DynamicObject riskLevel = anaEntry.getDynamicObject("a_level");
        log.set("risklevel", riskLevel == null ? null : riskLevel.getPkValue());
        log.set("description", anaEntry.get("a_desc"));
        log.set("analyst", RequestContext.get().getCurrUserId());
        log.set("analysistime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }
}
