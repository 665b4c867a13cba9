/*
 * Current-user information for the trend analysis chat: the name of the user's current
 * organisation, or an empty text when there is none. DialogueFormPlugin uses it.
 */
package kd.macc.iba.trend;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 趋势分析对话用到的当前用户信息。
 */
public class TrendAnalysisHelper {

    private TrendAnalysisHelper() {
    }

    /**
     * 当前用户当前组织（默认组织）的名称，组织不存在时为空串
     */
    public static String getCurrentUserDefaultOrgName() {
        long orgId = RequestContext.get().getOrgId();
        DynamicObject org = orgId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org == null ? "" : org.getString("name");
    }
}
