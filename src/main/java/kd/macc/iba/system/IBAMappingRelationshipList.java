/*
 * Lists mapping relationships for a single analysis system. Opening the list is gated by a
 * permission check on the "iba_anasystemsetting" key. Both setFilter and beforeShowBill read the
 * "anaSystemId" custom parameter, so the list rows and any bill opened from the list are tied to
 * the same system. A null or non-positive id adds no filter and passes nothing on. After a
 * successful delete, the list refreshes its parent configuration view.
 */
package kd.macc.iba.system;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.helper.OrgHelper;

/**
 * <p>映射关系 列表插件</p>
 */
public class IBAMappingRelationshipList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Object source = e.getSource();
        // Only a FormShowParameter source is checked; any other source opens without the
        // permission check.
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            // Cancelling here stops the form from opening and shows the message that OrgHelper
            // builds for the same key.
            if (!OrgHelper.checkPermission(showParameter,"iba_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter,"iba_anasystemsetting"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        // Example: an anaSystemId of 0 or null adds no filter, so the list keeps its unfiltered
        // rows.
        if(anaSystemId != null && anaSystemId > 0L){
            // Keeps only rows whose anasystem field equals the id, in addition to the list's other
            // filters.
            QFilter filter = new QFilter("anasystem", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if(anaSystemId!=null && anaSystemId>0L){
            // Passing the id on lets the opened bill form read the same "anaSystemId" custom
            // parameter.
            e.getParameter().setCustomParam("anaSystemId", anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //删除映射分录数据后，通知分析体系配置刷新分录数据
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful delete triggers the refresh; failed deletes and other operations leave
        // the parent as it is.
        if ("delete".equals(operateKey) && operationResult.isSuccess()){
            IFormView anaSystemConfigView = this.getView().getParentView();
            if(anaSystemConfigView != null && "iba_anasystemconfig".equals(anaSystemConfigView.getEntityId())){
                // The parent is not the view answering this request, so its refreshed state is
                // sent to the client through this view with sendFormAction.
                anaSystemConfigView.updateView();
                getView().sendFormAction(anaSystemConfigView);
            }
        }
    }
}
