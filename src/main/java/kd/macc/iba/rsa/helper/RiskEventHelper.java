/*
 * Marks risk warnings (iba_riskevent) with a new handling status and remark, and adds a row with
 * the status, remark, time and current user to the warning's remark entry. EventHandleFormPlugin
 * calls it.
 */
package kd.macc.iba.rsa.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;

/**
 * 风险预警（iba_riskevent）的状态标注：写入新状态与处理备注，并在备注分录 remarkentryentity 记一行
 * （状态、备注、时间、当前用户）。
 */
public class RiskEventHelper {

    private static final Log logger = LogFactory.getLog(RiskEventHelper.class);

    private static final String ENTITY_RISKEVENT = "iba_riskevent";

    private RiskEventHelper() {
    }

    /**
     * 标注风险预警的处理状态
     *
     * @param eventIds 风险预警id
     * @param status 新状态
     * @param remark 处理备注
     */
    public static void processEvent(Object[] eventIds, RiskEventStatusEnum status, String remark) {
        if (eventIds == null || eventIds.length == 0 || status == null) {
            return;
        }
        DynamicObject[] events = BusinessDataServiceHelper.load(eventIds,
                MetadataServiceHelper.getDataEntityType(ENTITY_RISKEVENT));
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject event : events) {
            event.set("status", status.getCode());
            event.set("remark", remark);
            DynamicObjectCollection remarkEntryEntity = event.getDynamicObjectCollection("remarkentryentity");
            DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
            entry.set("remarkstatus", status.getCode());
            entry.set("processremark", remark);
            entry.set("remarkdate", now);
            entry.set("remarkuser", userId);
            remarkEntryEntity.add(entry);
        }
        SaveServiceHelper.save(events);
        logger.info("[DATA-RSA] RiskEventHelper processEvent {} events to status {}", events.length, status.getCode());
    }
}
