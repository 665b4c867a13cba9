/*
 * Provides the list of data synchronization schemes scoped to one analysis system, whose id
 * arrives as the custom parameter anaSystemId on the form's show parameter. Opening the list is
 * refused unless the caller passes the permission check for iba_anasystemsetting. When anaSystemId
 * is present and nonzero, the same id does several jobs: it filters the rows by model, is passed
 * on to any bill opened from the list, and fills and restricts the analysis-model filter choices.
 * A successful delete refreshes the parent analysis-system configuration view.
 */
package kd.macc.iba.system;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.iba.faf.helper.OrgHelper;

public class IBASyncDataSchemaList extends AbstractListPlugin {

	private CommonFilterColumn analysisModelNameFilter;

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		Object source = e.getSource();
		if (source instanceof FormShowParameter) {
			FormShowParameter showParameter = (FormShowParameter) source;
			// 检查权限
			if (!OrgHelper.checkPermission(showParameter, "iba_anasystemsetting")) {
				// Cancelling here stops the list from opening at all, and the message comes from
				// the same permission key that was checked.
				e.setCancel(true);
				e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "iba_anasystemsetting"));
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
		// A missing or zero id means the list was opened without an analysis system, so every
		// scheme is shown unfiltered.
		if (anaSystemId == null || anaSystemId == 0) {
			return;
		}
		QFilter filter = new QFilter("model", "=", anaSystemId);
		e.addCustomQFilter(filter);

	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
		if (anaSystemId == null || anaSystemId == 0) {
			return;
		}
		// Forwarding the id lets the opened scheme bill know which analysis system it belongs to.
		e.getParameter().setCustomParam("anaSystemId",anaSystemId);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// 删除成功后，刷新父页面
		if ("delete".equals(operateKey) && operationResult.isSuccess()) {
			IFormView anaSystemConfigView = this.getView().getParentView();
			// The parent is refreshed only when this list is embedded in the analysis-system
			// configuration form; other parents are left alone.
			if (anaSystemConfigView != null
					&& "iba_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
				anaSystemConfigView.updateView();
				// updateView on the parent alone does not reach the client from this view's
				// request, so the parent's changes are pushed explicitly.
				this.getView().sendFormAction(anaSystemConfigView);
			}
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
		if (anaSystemId == null || anaSystemId == 0) {
			return;
		}
		// 取出需要初始化的数据,将数据添加到过滤器filter
		QFilter filter = new QFilter("model", "=", anaSystemId);
		// The helper is given the same model filter as setFilter, so the combo choices cover only
		// schemes of this analysis system.
		Map<String, LinkedHashSet<String>> modelMap = FAFSyncDataSchemeHelper.queryCommonFilter(filter.toArray());
		LinkedHashSet<String> analysisModelList = modelMap.get("analysismodel");
		// The column is kept in a field, but only the combo items set below use it.
		this.analysisModelNameFilter = (CommonFilterColumn) args.getFilterColumn("analysismodel.name");
		setItemList(analysisModelList, this.analysisModelNameFilter);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// The analysis-model F7 may be opened from either the id or the name filter column, and
		// both get the same restriction.
		if ("analysismodel.id".equals(fieldName) || "analysismodel.name".equals(fieldName)) {
			Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
			if (anaSystemId == null || anaSystemId == 0) {
				return;
			}
			QFilter modelFilter = new QFilter("model", "=", anaSystemId);
			QFilter enableFilter = new QFilter("enable", "=", "1");
			Map<String, LinkedHashSet<String>> modelMap = FAFSyncDataSchemeHelper.queryCommonFilter(modelFilter.toArray());
			LinkedHashSet<String> analysisModelList = modelMap.get("analysismodel");
			// Each entry is read as "id,name", and only the id part is parsed, so "101,Sales"
			// contributes 101L to the allowed ids.
			List<Long> modelIds = analysisModelList.stream().map(str -> Long.parseLong(str.split(",")[0]))
					.collect(Collectors.toList());
			// The F7 shows only enabled analysis models that already appear in this system's
			// schemes.
			args.getQfilters().add(new QFilter("id", "in", modelIds).and(enableFilter));
		}
	}

	/**
	 * Turns "id,name" strings into combo items, with the id as the value and the name as the
	 * caption. For example, "101,Sales" becomes value "101" with caption "Sales". A null set
	 * leaves the column's existing items untouched.
	 */
	private void setItemList(LinkedHashSet<String> valueList, CommonFilterColumn anaModelName) {
		if (valueList == null) {
			return;
		}
		List<ComboItem> itemList = new ArrayList<>();
		for (String idAndName : valueList) {
			ComboItem item = new ComboItem();
			String[] values = idAndName.split(",");
			item.setValue(values[0]);
			item.setCaption(new LocaleString(values[1]));
			itemList.add(item);
		}
		anaModelName.setComboItems(itemList);
	}
}
