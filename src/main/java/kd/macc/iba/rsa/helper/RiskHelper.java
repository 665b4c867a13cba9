/*
 * Looks after the control plans of a risk (iba_risk): it marks a plan overdue when its end date is
 * before today and it is not finished, and lists the risks whose plans are not all finished. The
 * risk form and the risk list use it.
 */
package kd.macc.iba.rsa.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险单（iba_risk）的管控计划（分录 calentryentity）：计划结束日期 c_enddate 早于今天且未完成
 * （c_status 不为 "1"）的计划为超期（c_overdue "1"）。
 */
public class RiskHelper {

    private static final Log logger = LogFactory.getLog(RiskHelper.class);

    private static final String ENTITY_RISK = "iba_risk";
    /**
     * Field and entry names of the control plan rows read and written below.
     */
    private static final String ENTRY_CAL = "calentryentity";
    private static final String FIELD_ENDDATE = "c_enddate";
    private static final String FIELD_STATUS = "c_status";
    private static final String FIELD_OVERDUE = "c_overdue";
    /** 计划状态：已完成 */
    private static final String STATUS_FINISHED = "1";

    private RiskHelper() {
    }

    /**
     * 按今天重算风险单各管控计划的超期标记，有变化时保存
     *
     * @param riskId 风险单id
     */
    public static void updateOverDue(Long riskId) {
        // A null or zero id is treated as no saved risk, and nothing is loaded.
        if (riskId == null || riskId == 0L) {
            return;
        }
        DynamicObject risk = BusinessDataServiceHelper.loadSingle(riskId, ENTITY_RISK);
        if (risk == null) {
            return;
        }
        // Midnight of today, so a plan ending today is not overdue, while one ending yesterday at
        // any time is.
        Date today = startOfToday();
        boolean changed = false;
        for (DynamicObject calEntry : risk.getDynamicObjectCollection(ENTRY_CAL)) {
            Date endDate = calEntry.getDate(FIELD_ENDDATE);
            // For example, end date yesterday with c_status "0" gives overdue "1". The same date
            // with status "1", or with no end date, gives "0".
            boolean overdue = endDate != null && endDate.before(today) && !isFinished(calEntry);
            String overdueValue = overdue ? "1" : "0";
            // Compared as strings, so a stored null against a computed "0" also counts as a change
            // and is written.
            if (!overdueValue.equals(calEntry.getString(FIELD_OVERDUE))) {
                calEntry.set(FIELD_OVERDUE, overdueValue);
                changed = true;
            }
        }
        // The risk is saved only when at least one flag differs, so an unchanged risk is not
        // written.
        if (changed) {
            SaveServiceHelper.update(risk);
            logger.info("[DATA-RSA] RiskHelper updateOverDue risk {}", riskId);
        }
    }

    /**
     * 找出管控计划还未全部完成的风险单
     *
     * @param riskIdList 风险单id
     * @return 每个未完成的风险单一项，含 id 与 billno
     */
    public static List<Map<String, String>> checkFinishCal(List<Long> riskIdList) {
        List<Map<String, String>> unfinishedList = new ArrayList<>(8);
        if (riskIdList == null || riskIdList.isEmpty()) {
            return unfinishedList;
        }
        // Only id, billno and the plan entry are loaded, which is all the check reads.
        DynamicObject[] risks = BusinessDataServiceHelper.load(ENTITY_RISK, "id,billno," + ENTRY_CAL,
                new QFilter[]{new QFilter("id", "in", riskIdList)});
        for (DynamicObject risk : risks) {
            DynamicObjectCollection calEntries = risk.getDynamicObjectCollection(ENTRY_CAL);
            // A risk with no plans is not listed, because anyMatch on an empty entry is false. A
            // plan with a null status counts as unfinished.
            boolean unfinished = calEntries.stream().anyMatch(entry -> !isFinished(entry));
            if (unfinished) {
                Map<String, String> riskMap = new HashMap<>(2);
                // The primary key is turned into a string so that both values of the map are
                // strings.
                riskMap.put("id", String.valueOf(risk.getPkValue()));
                riskMap.put("billno", risk.getString("billno"));
                unfinishedList.add(riskMap);
            }
        }
        return unfinishedList;
    }

    private static boolean isFinished(DynamicObject calEntry) {
        // The constant comes first in equals, so a null status gives false instead of an
        // exception.
        return STATUS_FINISHED.equals(calEntry.getString(FIELD_STATUS));
    }

    /**
     * Calendar.getInstance uses the JVM default time zone, so "today" follows the server's clock
     * and zone.
     */
    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
