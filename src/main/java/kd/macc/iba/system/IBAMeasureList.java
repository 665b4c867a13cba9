/*
 * Drives the measure list inside an analysis system's configuration page. It checks access, limits
 * rows to the system whose id arrives as the anaSystemId custom parameter, and passes that id on
 * as system to the edit form opened from a row. The toolbar items bcm and epm open an import
 * dialog through FAFImportDimMember. Its closing callback refreshes the parent iba_anasystemconfig
 * view, reports the import counts and reloads the list. Successful deletes also refresh the parent
 * and remove the EPM measure mappings of the deleted ids.
 */
package kd.macc.iba.system;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.dto.ResultDTO;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;
import kd.macc.iba.faf.handle.DataImportFactoryBuilder;
import kd.macc.iba.faf.helper.OrgHelper;
import kd.macc.iba.param.FAFImportDimMember;

/**
 * 分析体系-度量列表界面的插件
 *
 */
public class IBAMeasureList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 检查权限
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "iba_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter,
                        "iba_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers the toolbar so the bcm and epm items reach itemClick.
        addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bcm":
            case "epm":
                // The item key serves as both the import type and the callback action id that
                // closedCallBack matches on.
                showMemberSelect(itemKey);
                break;
            default:
                break;
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 只加载当前分析体系的度量列表
        Long anaSystemId =
                (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");

        // A missing or zero id adds no filter, so the list then shows the measures of every
        // system.
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 打开单据时传入当前分析体系
        Long anaSystemId =
                (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            // Pairs with IBAMeasureEdit.afterCreateNewData, which reads system and locks that
            // field.
            e.getParameter().setCustomParam("system", anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView anaSystemConfigView = this.getView().getParentView();
            // The parent is refreshed only when it is the configuration page, and sendFormAction
            // then pushes the update to the client.
            if (anaSystemConfigView != null && "iba_anasystemconfig"
                    .equals(anaSystemConfigView.getEntityId())) {
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }

            // 删除度量映射关系
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                Set<Long> deleteIdSet =
                        successPkIds.stream().map(p -> Long.parseLong(String.valueOf(p))).collect(Collectors.toSet());
                DataImportFactoryBuilder.deleteMeasureMapping(OlapFromServiceEnum.EPM, deleteIdSet);
            }
        }

    }

    /**
     * 展示度量选择界面
     */
    private void showMemberSelect(String importTypeKey) {
        FAFImportDimMember.showMember(this, importTypeKey, importTypeKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IFormView view = this.getView();

        // 弹窗回传导入度量结果信息
        if (returnData != null && ("epm".equals(actionId) || "bcm".equals(actionId))) {
            IFormView parentView = view.getParentView();
            if (parentView != null && "iba_anasystemconfig".equals(
                    parentView.getEntityId())) {
                parentView.updateView();
                view.sendFormAction(parentView);
            }

            ResultDTO result = (ResultDTO) returnData;
            // An interrupted import shows a generic message without any counts.
            if (result.isExceptionInterrupt()) {
                view.showMessage(ResManager.loadKDString("导入度量发生异常，请联系相关人员排查。", "IBAMeasureList_0",
                        "macc-iba-formplugin"));
            } else {
                int success = result.getSuccess();
                int failure = result.getFailure();
                String message = result.getMessage();

                // The short message is used only when nothing failed and no message came back: 5
                // successes, 0 failures and a null message give 'saved 5', while 5 successes and 1
                // failure show both counts with the reason.
                if (failure == 0 && message == null) {
                    view.showMessage(String.format(
                            ResManager.loadKDString("成功保存%d条度量", "IBAMeasureList_1", "macc-iba-formplugin"),
                            success));
                } else {
                    view.showMessage(String.format(ResManager.loadKDString(
                            "成功条数：%1$d；失败条数：%2$d；原因：%3$s。", "IBAMeasureList_2",
                            "macc-iba-formplugin"), success, failure, message));
                }
            }
            // The list reloads after either message so imported measures appear at once.
            view.invokeOperation("refresh");
        }
    }
}
