/*
 * Builds one early-warning message per risk event and marks the event as sent.
 * singleMessageBuilder reloads the event by id, sets sendstatus to "1" and saves it. It then
 * returns a message with a desktop link to the event bill and a mobile link. It returns null when
 * the record is null, when no receiver types are configured, or when the event can no longer be
 * loaded. No merged message is built.
 */
package kd.macc.iba.rsa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class RSAMessageHandlingPlugin implements IEarlyWarnMessageHandler {
    private static final Log logger = LogFactory.getLog(RSAMessageHandlingPlugin.class);

    @Override
    public EarlyWarnMessageInfo singleMessageBuilder(DynamicObject dynamicObject, EarlyWarnContext earlyWarnContext) {
        WarnSchedule warnSchedule = earlyWarnContext.getWarnSchedule();
        List<WarnMessageReceiverType> receiverTypeList = warnSchedule.getMessageConfig().getReceiverTypes();
        if (dynamicObject == null) {
            return null;
        }
        // When there are no receivers, the event is left unchanged, so it still has sendstatus "0"
        // and the data source offers it again.
        if (receiverTypeList == null || receiverTypeList.isEmpty()) {
            return null;
        }

        long pkId = dynamicObject.getLong("id");
        DynamicObject riskEventDy = BusinessDataServiceHelper.loadSingle(pkId, "iba_riskevent");
        if (riskEventDy != null) {
            // The event is marked sent and saved while the message is being built, before the
            // framework receives it.
            riskEventDy.set("sendstatus", "1");
            SaveServiceHelper.update(riskEventDy);
            logger.info("[DATA-RSA] EarlyWarn updateRiskEvent sendstatus success!");
            EarlyWarnMessageInfo messageInfo = new EarlyWarnMessageInfo();
            // For example, pkId 123 gives the domain context URL followed by
            // "/index.html?formId=iba_riskevent&pkId=123".
            messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=iba_riskevent&pkId=" + pkId);
            messageInfo.setMobContentUrl(UrlService.getDomainContextUrl() + "/mobile.html?form=iba_dialogue");// 设置移动端地址
            return messageInfo;
        }
        return null;
    }

    @Override
    public EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext earlyWarnContext) {
        return null;
    }
}
