/*
 * Edits a dimension member permission, holding permission objects (users, user groups, roles) in
 * permobjectentity and dimensions with their data scopes in memberscopeentity. The operation
 * buttons open list pickers after a successful operation, and closedCallBack turns the returned
 * rows into entry rows, telling pickers apart by their callback id. Clicking datascope opens the
 * dialog for the current row's dimension type through ViewHelper, and its result comes back under
 * "actionid_set_value_by_dialog". Changing the analysis system while scope rows exist asks for
 * confirmation; confirmCallBack then either clears the scope rows or restores the old system.
 */
package kd.macc.iba.bservice.perm;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.DimensionMemberPermBusinessDynamic;
import kd.macc.iba.faf.bservice.perm.PermObjectTypeEnum;
import kd.macc.iba.faf.bservice.perm.PermissionTypeEnum;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.util.BaseDataUtil;

public class DimensionMemberPermEdit extends AbstractFormPlugin {
	/**
	 * Both the clicked control and the field holding the chosen scope's text; F_E_VALUE_tag holds
	 * its companion value, and TagTextFiledData handles the two keys together.
	 */
	public static final String F_E_VALUE_TEXT = "datascope";
	public static final String F_E_VALUE_tag = "datascopev_tag";

	/**
	 * Marks the confirm shown on a system change so that confirmCallBack can recognise it.
	 */
	private static final String CALLBACKID_changedata = "callbackid_changedata";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		addClickListeners(new String[] { F_E_VALUE_TEXT });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		try {
			ChangeDataDTO dto = new ChangeDataDTO(e);
			if ("datapermtype".equals(dto.getPropName())) {
				// Member-only and member-and-summary scopes default the permission type to IN; any
				// other scope clears it.
				if (DataPermTypeEnum.MEMBER_ONLY.eq(dto.getNewValue())
						|| DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(dto.getNewValue())) {
					getModel().setValue("permissiontype", PermissionTypeEnum.IN.getCode());
				} else {
					getModel().setValue("permissiontype", null);
				}
			} else if ("permissiontype".equals(dto.getPropName())) {
				// A new permission type discards the picked data scope, so it must be chosen
				// again.
				getModel().setValue(F_E_VALUE_TEXT, null);
			} else if (F_E_VALUE_TEXT.equals(dto.getPropName()) || "dimension".equals(dto.getPropName())) {
				getModel().setValue(F_E_VALUE_TEXT, null);
				getModel().setValue(F_E_VALUE_tag, null);
			} else if ("system".equals(dto.getPropName())) {
				// The model already holds the new system at this point. The change is only
				// questioned when scope rows exist, and the event is passed as JSON in the
				// confirm's custom value so the old system can be restored; with no rows the
				// switch is accepted silently.
				int entryRowCount = this.getModel().getEntryRowCount("memberscopeentity");
				if (entryRowCount > 0) {

					String confirmMessage = ResManager.loadKDString("切换分析体系会清空已选维度成员范围，请确认是否继续操作。", "DimensionMemberPermEdit_0",
							"macc-faf-formplugin", new Object[0]);
					ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
					getView().showConfirm(confirmMessage,null,MessageBoxOptions.YesNo,ConfirmTypes.Save,listener,
							null,SerializationUtils.toJsonString(dto));
				}
			}
		} catch (Exception ex) {
			ViewHelper.showTip(getView(), ex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// Cancels the dimension pick before it runs when no analysis system is set; getFsystem has
		// already shown the tip.
		if ("selectdimension".equals(formOperate.getOperateKey())) {
			DynamicObject fsystem = getFsystem();
			if (fsystem == null) {
				args.setCancel(true);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			OperationResult result = args.getOperationResult();
			// Each picker opens only after its operation succeeds and uses its entity number as
			// the close callback id, which closedCallBack uses to decide which entry to fill.
			if ("selectuser".equals(args.getOperateKey()) && result.isSuccess()) {
				openSelect("bos_user");
			} else if ("selectusergroup".equals(args.getOperateKey()) && result.isSuccess()) {
				openSelect(PermObjectTypeEnum.BOS_USRGRP.getCode());
			} else if ("selectpermrole".equals(args.getOperateKey()) && result.isSuccess()) {
				openSelect("perm_role");
			} else if ("selectdimension".equals(args.getOperateKey()) && result.isSuccess()) {
				openSelectDimension();
			}
		} catch (Exception e) {
			ViewHelper.showTip(getView(), e);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		IDataModel model = getModel();
		if (F_E_VALUE_TEXT.equals(key)) {
			int rowIndex = model.getEntryCurrentRowIndex("memberscopeentity");
			Object pkvalue = model.getValue("dimension_id", rowIndex);
			// A null id or the Long 0 means the current scope row has no dimension yet.
			if (pkvalue == null || pkvalue.equals(0L)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "DimensionMemberPermEdit_1",
						"macc-faf-formplugin", new Object[0]));
			} else {
				TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_tag);
				data.pickValue(getModel());
				ViewHelper.showDimensionF7(this, pkvalue, data);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		try {
			String actionId = e.getActionId();
			// List pickers return a ListSelectedRowCollection: user, user group and role picks add
			// permission object rows, and dimension picks add scope rows. Every other case,
			// including a picker closed without data, falls to the last branch.
			if (e.getReturnData() != null && (actionId.equals("bos_user")
					|| actionId.equals(PermObjectTypeEnum.BOS_USRGRP.getCode())
					|| actionId.equals("perm_role"))) {
				addPermObjectEntry(actionId, (ListSelectedRowCollection) e.getReturnData());
			} else if (e.getReturnData() != null && actionId.equals("iba_dimension")) {
				addMemberscopeentity((ListSelectedRowCollection) e.getReturnData());
			} else {
				getModel().beginInit();
				// Only the dialog from ViewHelper.showDimensionF7 returns under this id; its data
				// is written back into datascope and its tag, and the scope entry is refreshed in
				// every case.
				if ("actionid_set_value_by_dialog".equals(actionId) && e.getReturnData() != null) {
					TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_tag)
							.cast(e.getReturnData());
					data.callBackValue(e.getReturnData());
					data.fillValue(getModel());
				}
				getModel().endInit();
				getView().updateView("memberscopeentity");
			}
		} catch (Exception ex) {
			ViewHelper.showNotification(getView(), "", ex);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		try {
			String callBackId = event.getCallBackId();
			if (CALLBACKID_changedata.equals(callBackId)) {
				String customValue = event.getCustomVaule();
				// Rebuilds the event that propertyChanged stored as the confirm's custom value.
				ChangeDataDTO dto = SerializationUtils.fromJsonString(customValue, ChangeDataDTO.class);
				MessageBoxResult result = event.getResult();
				// Yes deletes all scope rows, since they belong to the previous system; any other
				// answer restores the old system through ViewHelper.resetToOldValue.
				if (MessageBoxResult.Yes.equals(result)) {
					if (Objects.equals("system", dto.getPropName())) {
						this.getModel().beginInit();
						getModel().deleteEntryData("memberscopeentity");
						this.getModel().endInit();
						getView().updateView("memberscopeentity");
					}
				} else {
					if (Objects.equals("system", dto.getPropName())) {
						ViewHelper.resetToOldValue(getView(), dto);
					}
				}
				refreshVisible();
			}
		} catch (Exception ex) {
			ViewHelper.showNotification(getView(), "", ex);
		}
	}

	private void addPermObjectEntry(String permobjecttype, ListSelectedRowCollection listSelectedRows) {

		getModel().beginInit();
		// One new row per selected item, with indexArr[i] the row for the i-th selection; the type
		// column stores the action id, such as "bos_user" or "perm_role".
		int[] indexArr = getModel().batchCreateNewEntryRow("permobjectentity", listSelectedRows.size());

		for (int i = 0; i < indexArr.length; i++) {
			ListSelectedRow listSelectedRow = listSelectedRows.get(i);
			getModel().setValue("permobjecttype", permobjecttype, indexArr[i]);
			getModel().setValue("permobjectid", listSelectedRow.getPrimaryKeyValue(), indexArr[i]);
			getModel().setValue("objectnumber", listSelectedRow.getNumber(), indexArr[i]);
			getModel().setValue("objectname", listSelectedRow.getName(), indexArr[i]);
		}

		getModel().endInit();
		getView().updateView("permobjectentity");
	}

	private void addMemberscopeentity(ListSelectedRowCollection listSelectedRows) {
		getModel().beginInit();
		int[] indexArr = getModel().batchCreateNewEntryRow("memberscopeentity", listSelectedRows.size());

		for (int i = 0; i < indexArr.length; i++) {
			ListSelectedRow listSelectedRow = listSelectedRows.get(i);
			// Only the dimension is set here; its data scope is chosen later by clicking datascope
			// on that row.
			getModel().setValue("dimension", listSelectedRow.getPrimaryKeyValue(), indexArr[i]);
		}

		getModel().endInit();
		getView().updateView("memberscopeentity");
	}

	/**
	 * Returns null after showing a tip when no analysis system is set; beforeDoOperation cancels
	 * the dimension pick in that case.
	 */
	private DynamicObject getFsystem() {
		DynamicObject dy = (DynamicObject) this.getModel().getValue("system");
		if (dy == null) {
			/* 请先选择“分析体系”。 */
			getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "DimensionMemberPermEdit_2",
					"macc-faf-formplugin", new Object[0]));
			return null;
		}
		return dy;
	}

	private void refreshVisible() {

	}

	private void refreshLock() {

	}

	private void openSelect(String entityName) {
		ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(entityName, true, "");
		DimensionMemberPermBusinessDynamic dynamic = DimensionMemberPermBusinessDynamic.create(this.getModel().getDataEntity(true));
		// Leaves out objects of this type that are already added, and uses entityName as the close
		// callback id.
		lsp.getListFilterParameter().setFilter(new QFilter("id", "not in", dynamic.getPermObjectPks(entityName)));
		lsp.setCloseCallBack(new CloseCallBack(this, entityName));
		getView().showForm(lsp);
	}

	private void openSelectDimension() {
		DynamicObject fsystem = getFsystem();
		assert fsystem != null;
		// Lists only dimensions of the chosen system, leaving out date and other types and
		// dimensions already in the scope entry.
		ListShowParameter lsp = BaseDataUtil.createF7ShowParameter("iba_dimension", true, "");
		lsp.getListFilterParameter().getQFilters().add(new QFilter("system", "=", fsystem.getPkValue()));
		lsp.getListFilterParameter().getQFilters()
				.add(new QFilter("dimensiontype", "!=", FAFDimensionTypeEnum.DATE.getCode()));
		lsp.getListFilterParameter().getQFilters()
				.add(new QFilter("dimensiontype", "!=", FAFDimensionTypeEnum.OTHER.getCode()));
		DimensionMemberPermBusinessDynamic dynamic = DimensionMemberPermBusinessDynamic.create(this.getModel().getDataEntity(true));
		lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", dynamic.getMemberScopePks()));
		lsp.setCloseCallBack(new CloseCallBack(this, "iba_dimension"));
		getView().showForm(lsp);
	}
}
