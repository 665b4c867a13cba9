/*
 * The "indexrisk" chat strategy: it counts the risk warnings (iba_riskevent) that are not yet or
 * still being handled in the organisations the user may query, groups them by risk level and lists
 * the ten latest. DialogueFormPlugin reaches it through StrategyFactory.
 */
package kd.macc.iba.indexrisk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.entity.IndexRiskResult;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;
import kd.macc.iba.rsa.helper.OrgHelper;

/**
 * "indexrisk" 策略：统计用户有查询权限的组织下未处理与处理中的风险预警（iba_riskevent），
 * 按风险等级计数，并列出检查时间最近的 10 条。
 */
public class IndexRiskStrategy implements StrategyService {

    /**
     * Key under which StrategyFactory registers this strategy; a message type must equal it
     * exactly to reach execute.
     */
    public static final String TYPE = "indexrisk";

    /** 风险预警的查询权限项 */
    private static final String PERM_QUERY = "47150e89000000ac";
    /**
     * Size of the list of latest events only; the total and the counts by level still cover every
     * matched event.
     */
    private static final int LATEST_SIZE = 10;

    @Override
    public Object execute(String strategyType, Object input, Map<String, Object> otherInput) {
        Object userIdValue = otherInput == null ? null : otherInput.get("userId");
        // A userId in otherInput takes precedence over the request's current user. A value that is
        // not a whole number makes Long.parseLong throw NumberFormatException, which is not caught
        // here.
        long userId = userIdValue == null ? RequestContext.get().getCurrUserId() : Long.parseLong(userIdValue.toString());
        IndexRiskResult result = new IndexRiskResult();
        List<Long> orgIds = OrgHelper.getPermOrgList(userId, "iba_riskevent", PERM_QUERY);
        // With no permitted organisation, the result is returned as constructed, without querying
        // any events.
        if (orgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("status", "in",
                Arrays.asList(RiskEventStatusEnum.UNPROCESSED.getCode(), RiskEventStatusEnum.PROCESSIND.getCode())));
        // Rows come sorted by checktime descending, so the first LATEST_SIZE rows the loop sees
        // are the newest ones.
        DynamicObjectCollection events = QueryServiceHelper.query("iba_riskevent",
                "id, billno, name, org.name, period.name, risklevel.name, value, status, checktime",
                new QFilter[]{filter}, "checktime desc");
        result.setTotal(events.size());
        String noLevel = ResManager.loadKDString("未分级", "IndexRiskStrategy_0", "macc-iba-common");
        List<Map<String, Object>> latest = new ArrayList<>(LATEST_SIZE);
        for (DynamicObject event : events) {
            String levelName = event.getString("risklevel.name");
            // A null or empty level name is counted under the loaded no-level label. For example,
            // levels A, A and none give A=2 and no-level=1. The event map below keeps the raw
            // name, which may be null.
            result.getLevelCountMap().merge(levelName == null || levelName.isEmpty() ? noLevel : levelName, 1, Integer::sum);
            if (latest.size() < LATEST_SIZE) {
                Map<String, Object> eventMap = new HashMap<>(10);
                eventMap.put("id", event.get("id"));
                eventMap.put("billno", event.getString("billno"));
                eventMap.put("name", event.getString("name"));
                eventMap.put("org", event.getString("org.name"));
                eventMap.put("period", event.getString("period.name"));
                eventMap.put("risklevel", levelName);
                eventMap.put("value", event.get("value"));
                RiskEventStatusEnum status = RiskEventStatusEnum.getEnum(event.getString("status"));
                // A status code that getEnum does not map is shown as the raw code instead of a
                // name.
                eventMap.put("status", status == null ? event.getString("status") : status.getName());
                eventMap.put("checktime", event.get("checktime"));
                latest.add(eventMap);
            }
        }
        result.setEvents(latest);
        return result;
    }
}
