/*
 * List plugin for risk check items grouped under a category tree. When opened with riskCheckForm
 * and orgId parameters, it applies a single common search for that organization and for enabled
 * items. A page cache flag keeps later binds from repeating that search. Group forms open as
 * modals that carry the group table name and the current node id, and the New operation is refused
 * while the tree root is selected.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;

public class RiskItemList extends TemplateGroupBaseDataPlugin {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		String riskCheckForm = (String) getView().getFormShowParameter().getCustomParam("riskCheckForm");
		String orgId = (String) getView().getFormShowParameter().getCustomParam("orgId");
		String riskCheckFormPage = getPageCache().get("riskCheckForm");
		// The page cache flag lasts across requests of the same page, so the preset search runs
		// only on the first bind that has both parameters.
		if (StringUtils.isNotEmpty(riskCheckForm) && orgId != null && StringUtils.isEmpty(riskCheckFormPage)) {
			// 设置是否已经过滤，防止多次执行
			getPageCache().put("riskCheckForm", "true");

			FilterContainer filterContainer = getView().getControl("filtercontainerap");
			List<Map<String, List<Object>>> filterList = new ArrayList(2);
			// Each condition is a map of FieldName, Value and Compare lists, with Compare left
			// empty.
			Map<String, List<Object>> filterMap = new LinkedHashMap(3);
			filterMap.put("FieldName", Collections.singletonList("org.id"));
			filterMap.put("Value", Collections.singletonList(orgId));
			filterMap.put("Compare", Collections.singletonList(""));

			// 只展示启用的数据
			Map<String, List<Object>> filterMapEnable = new LinkedHashMap(3);
			filterMapEnable.put("FieldName", Collections.singletonList("enable"));
			filterMapEnable.put("Value", Collections.singletonList("1"));
			filterMapEnable.put("Compare", Collections.singletonList(""));

			filterList.add(filterMap);
			filterList.add(filterMapEnable);
			// 模拟设置过滤条件
			filterContainer.commonSearch(null, filterList, "iba_riskitem");
		}
	}

	@Override
	protected BaseShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setFormId(entityId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("table", this.getTreeModel().getGroupProp().getGroupTableName());
		// The action id travels in the close callback so the returned result can be matched to the
		// action that opened the form.
		CloseCallBack callBack = new CloseCallBack(this, actionId);
		formShowParameter.setCloseCallBack(callBack);
		formShowParameter.setCustomParam("id", currentNodeId);
		return formShowParameter;
	}

	/**
	 * 选中风险类别根节点时，控制不能直接新增数据
	 *
	 * @param args BeforeDoOperationEventArgs
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof New) {
			ITreeModel treeModel = this.getTreeModel();
			String currentNodeId = (String) treeModel.getCurrentNodeId();
			// 根节点
			if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择风险类别", "RiskItemList_0", "macc-iba-formplugin", new Object[0]));
				args.cancel = true;
			}
		}
	}
}
