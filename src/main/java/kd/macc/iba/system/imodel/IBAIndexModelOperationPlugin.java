/*
 * Guards the index model form's droptable and createtable operations. Both require the model to be
 * saved and free of unsaved edits, which valid() checks. On its first run droptable may be
 * cancelled outright by cancelDeleteTable(), or turned into a confirmation when synchronized data
 * exists. Otherwise, or on the confirmation callback run, droptable deletes the table at once
 * inside beforeDoOperation. createtable opens the IBAIndexModelCreateTablePlugin dialog, and
 * closedCallBack handles its close under the action id iba_indexmodelcreatetable.
 */
package kd.macc.iba.system.imodel;

import java.util.Objects;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.absplugin.AbstractTaskCallBackPlugin;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

public class IBAIndexModelOperationPlugin extends AbstractTaskCallBackPlugin {
	
	private static final Log logger = LogFactory.getLog(IBAIndexModelOperationPlugin.class);
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		//删除数据表
		if("droptable".equals(op.getOperateKey())) {
			// valid() shows its own tip message, so this branch only needs to cancel.
			if(!valid()) {
				args.setCancel(true);
				return;
			}
			// On the callback run these checks are skipped, and control falls straight through to
			// the deletion below.
			if(!"MessageCallBackType".equals(op.getParameter().get("sourceName"))) {//非回调
				//检查是否已生成字段数据
				try {
					IndexModelBusinessDynamic imodel = IndexModelBusinessDynamic.create(this.getModel().getDataEntity(true));
					// When cancelDeleteTable() reports true, the operation stops without any
					// message from this plugin.
					if(imodel.cancelDeleteTable()) {
						args.setCancel(true);
						return;
					}
					// When synced data exists, the user is asked to confirm and this run is
					// cancelled. The table is dropped only on the callback run.
					if(imodel.exsitData()) {
						op.getOption().removeVariable("ishasright");
						this.getView().showConfirm(ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？","IBAIndexModelOperationPlugin_0","macc-iba-formplugin",new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, 
								new ConfirmCallBackListener("contentChange", op));
						args.setCancel(true);
					}
				} catch (Exception e) {
					args.setCancel(true);
					logger.error("[faf]plugin,droptable", e);
					this.getView().showErrorNotification(e.getMessage());
				}
			}
			// Reached on a first run with no synced data, or on the callback run. The table is
			// dropped here, before the operation itself proceeds.
			if(!args.isCancel()) {//删除
				dispatchDroptable();
			}
		} else if("createtable".equals(op.getOperateKey())) {
			//检查数据表是否存在
			Object tableNumber = this.getModel().getValue("tablenumber");
			// A non-blank tablenumber means a table already exists for this model, so creation is
			// refused.
			if(StringUtils.isNotBlank(tableNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("数据表已创建。","IBAIndexModelOperationPlugin_1","macc-iba-formplugin",new Object[0]));
				args.setCancel(true);
				return;
			}
			//创建数据表
			showCreateTable();
		}
	}	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String key = e.getActionId();
		// Closing of the drop-table task dialog is handed to the inherited taskCallBack.
		if(StringUtils.equals(key, "droptabletaskcallback")) {//删除数据表任务回调
			taskCallBack(e);
		} else if(StringUtils.equals(key, "iba_indexmodelcreatetable")) {
			// Only the exact return value "success" triggers a refresh and a success message. Any
			// other return data, including none, is ignored.
			if(Objects.equals("success", e.getReturnData())) {//创建指标表成功
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据表“%s”创建成功。","IBAIndexModelOperationPlugin_2","macc-iba-formplugin",new Object[0]),this.getModel().getValue("tablename")));
			} 
		}
	}
	
	/**
	 * 指标模型是否保存
	 */
	private boolean valid() {
		Long id = (Long)this.getModel().getValue("id");
		// An id of 0 is treated as a model that has never been saved.
		if(id==0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存指标模型。","IBAIndexModelOperationPlugin_3","macc-iba-formplugin",new Object[0]));
			return false;
		}
		//检查页面是否修改
		if(this.getModel().getDataChanged()) {
			this.getView().showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存指标模型。","IBAIndexModelOperationPlugin_4","macc-iba-formplugin",new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * 创建数据表
	 */
	private void showCreateTable() {
		if(valid()) {
			String pkId = String.valueOf(this.getModel().getValue("id"));
			String tablenumber = (String) this.getModel().getValue("number");
			// The table name passed to the dialog is the zh_CN value of the localized name field.
			String tablename = ((OrmLocaleValue)this.getModel().getValue("name")).get("zh_CN");
			// The id, the number and the zh_CN name are passed to the dialog, and its result
			// returns through closedCallBack.
			IBAIndexModelCreateTablePlugin.openBy(this, pkId, tablenumber, tablename);						
		}
	}
	
	/**
	 * 删除数据表
	 */
	private void dispatchDroptable() {
		try {
			// Deletion goes through IndexModelBusinessDynamic.deleteTable. Any exception is shown
			// through ViewHelper, and the success message and refresh are skipped.
			IndexModelBusinessDynamic imodel = IndexModelBusinessDynamic.create(this.getModel().getDataEntity());
			imodel.deleteTable();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除数据表成功。","IBAIndexModelOperationPlugin_5","macc-iba-formplugin",new Object[0]));
			this.getView().invokeOperation("refresh");
		} catch (Exception e) {
			ViewHelper.showNotification(this.getView(), "", e);
		}
	}	

}
