/*
 * Intercepts the list's delete operation so that exactly one index model row is deleted at a time,
 * and only after a confirmation dialog. The dialog wording depends on whether the selected model
 * already holds synchronized data. The run that opened the dialog is always cancelled. A later run
 * whose sourceName parameter is MessageCallBackType skips the prompt and lets the delete go ahead.
 */
package kd.macc.iba.system.imodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

public class IBAIndexModelList extends AbstractListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		// Only the delete operation is intercepted; every other operation key passes through
		// untouched.
		if("delete".equals(op.getOperateKey())) {
			ListSelectedRowCollection selectedRows = args.getListSelectedData();
			// With nothing selected the operation is cancelled silently, with no message shown.
			if(selectedRows==null||selectedRows.isEmpty()) {
				args.setCancel(true);
				return;
			}
			// More than one selected row is refused, so everything below works on exactly one row,
			// read with get(0).
			if(selectedRows.size()>1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。","IBAIndexModelList_0","macc-iba-formplugin",new Object[0]));
				args.setCancel(true);
				return;
			}
			// This is the confirmation callback run: returning without cancelling lets the delete
			// actually execute.
			if("MessageCallBackType".equals(op.getParameter().get("sourceName"))) {//回调
				return;
			}
			// The model is loaded from the selected row's primary key, and exsitData() decides
			// which of the two warning texts is shown.
			IndexModelBusinessDynamic imodel = IndexModelBusinessDynamic.create(selectedRows.get(0).getPrimaryKeyValue());
			String confirmMessage = null;
			if(imodel.exsitData()) {
				confirmMessage = ResManager.loadKDString("删除指标模型会删除已同步数据且无法恢复，请确认是否删除？","IBAIndexModelList_1","macc-iba-formplugin",new Object[0]);
			}else {
				confirmMessage = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？","IBAIndexModelList_2","macc-iba-formplugin",new Object[0]);
			}
			op.getOption().removeVariable("ishasright");
			this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", op));
			// The current run is always cancelled here, so nothing is deleted unless the
			// confirmation path runs the operation again.
			args.setCancel(true);
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}
	
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
	}
}
