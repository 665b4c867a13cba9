/*
 * Runs a modal dialog that marks one or more risk events as processed or as in progress, with a
 * remark. A list page calls openHandle, which checks the user's permission for an org, joins the
 * event ids into one comma-separated custom parameter and opens the dialog with a close callback.
 * When OK is clicked, click checks the two status boxes and the remark, parses the ids back into
 * distinct Longs and passes them to RiskEventHelper.processEvent. It then returns the OK key to
 * the parent and closes.
 */
package kd.macc.iba.rsa;

import java.util.EventObject;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;
import kd.macc.iba.rsa.helper.RiskEventHelper;

public class EventHandleFormPlugin extends AbstractFormPlugin {
    private static final String CUSTOM_EVENTID = "eventid";
    private static final String CONTROL_OK = "btnok";
    private static final String FIELD_REMARK = "remark";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_PROCESS = "process";

    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(new String[]{CONTROL_OK});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (CONTROL_OK.equals(control.getKey())) {
            boolean status = (boolean) getModel().getValue(FIELD_STATUS);
            boolean process = (boolean) getModel().getValue(FIELD_PROCESS);
            // At least one of the two boxes must be ticked. If both are ticked, status takes
            // priority below and the events become PROCESSED.
            if(!status && !process) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求选择处理状态。", "EventHandleFormPlugin_0", "macc-iba-formplugin"));
                return;
            }
            String remark = (String) getModel().getValue(FIELD_REMARK);
            if(StringUtils.isEmpty(remark)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写备注说明。", "EventHandleFormPlugin_1", "macc-iba-formplugin"));
                return;
            }
            String eventIdStr = (String)this.getView().getFormShowParameter().getCustomParam(CUSTOM_EVENTID);
            RiskEventStatusEnum statusEnum = null;
            if(status) {
                statusEnum = RiskEventStatusEnum.PROCESSED;
            } else {
                statusEnum = RiskEventStatusEnum.PROCESSIND;
            }
            // Ids are parsed again from the custom parameter that openHandle set, so a duplicate
            // id in the selection is processed only once.
            Object[] ids = stringToArrays(eventIdStr);
            RiskEventHelper.processEvent(ids,statusEnum,remark);
            // The parent receives the key "btnok" through the CloseCallBack set in openHandle, so
            // it can tell a confirmed close apart from a cancel.
            this.getView().returnDataToParent(CONTROL_OK);
            this.getView().close();
        }
    }

    /**
     * 打开传入的事件的处理
     * @param eventIds 作为事件id参数传入下个页面
     * @param listPlugin 外部事件列表的页面plugin
     * @param actionId 关闭回调标识
     * @param orgId 用于权限校验的组织
     */
    public static void openHandle(Object[] eventIds, AbstractFormPlugin listPlugin, String actionId, Long orgId) {
        // The permission check comes before the empty-selection guard, so a user without the right
        // sees the tip even when no events are selected.
        if (!hasPermission(orgId)) {
            listPlugin.getView().showTipNotification(
                    ResManager.loadKDString("无状态标注权限",
                            "EventHandleFormPlugin_2", "macc-iba-formplugin"));
            return;
        }

        if(eventIds == null || eventIds.length == 0 || listPlugin == null) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("iba_eventhandle");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 传入事件ID
        fsp.setCustomParam(CUSTOM_EVENTID, arraysToString(eventIds));
        fsp.setCloseCallBack(new CloseCallBack(listPlugin, actionId));
        listPlugin.getView().showForm(fsp);
    }

    /**
     * Appends each id followed by a comma, then drops the trailing comma, so [5, 7] builds "5,7,"
     * and returns "5,7". It needs at least one element, because substring(0, -1) throws;
     * openHandle returns early on an empty array.
     */
    private static String arraysToString(Object[] pks) {
        StringBuilder idStr = new StringBuilder();
        for(Object id:pks) {
            idStr.append(id).append(',');
        }
        return idStr.substring(0,idStr.length() - 1);
    }

    /**
     * Reverses arraysToString by splitting on commas, parsing each part as a Long and removing
     * duplicates, so "5,7,5" yields [5, 7]. A non-numeric part throws NumberFormatException.
     */
    private static Object[] stringToArrays(String idStr) {
        return Stream.of(idStr.split(",")).map(Long::parseLong).distinct().toArray();
    }

    /**
     * Grants access only when the permission service returns a positive result for the current
     * user, the given org, app "rsa", entity "iba_riskevent" and this permission item.
     */
    protected static boolean hasPermission(Long orgId) {
        RequestContext context = RequestContext.get();
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(),
                orgId, "rsa", "iba_riskevent", "2POLOK68KK/R") > 0;
    }

}
