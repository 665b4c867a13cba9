/*
 * Forwards the "bytemplate" custom parameter from the form's show parameters into the save
 * operation before it runs. After a successful save, it hands a value back to the view that opened
 * this form, and the value depends on that parent. An "iba_anasystemconfig" parent gets "1". A
 * "bos_list" parent gets either the custom show parameters from the operation's interaction
 * context or the saved entity's primary key. Any other parent, or no parent, gets nothing.
 */
package kd.macc.iba.system;

import java.util.Map;

import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>
 * 动态表单插件-分析体系维护单据
 * </p>
 */
public class IBAAnalysisSystemPlugin extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Save operations receive the flag; every other operation passes through untouched.
		if (args.getSource() instanceof Save) {
			Save save = (Save) args.getSource();
			// The value is null when the opener set no such parameter, and it is forwarded as is
			// under the same key into the operation option.
			String bytemplate = (String) getView().getFormShowParameter().getCustomParam("bytemplate");
			save.getOption().setVariableValue("bytemplate", bytemplate);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// 保存时返回父页面标识
		if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
			IFormView parentView = getView().getParentView();
			if (parentView != null) {
				String entityId = parentView.getEntityId();
				if ("iba_anasystemconfig".equals(entityId)) {
					getView().returnDataToParent("1");
				} else if ("bos_list".equals(entityId)) {// 模板导入节点
					String bytemplate = (String) getView().getFormShowParameter().getCustomParam("bytemplate");
					// This is a string comparison, so null or any text other than "true" takes the
					// primary-key branch.
					if ("true".equals(bytemplate)) {
						OperationResult operationResult = args.getOperationResult();
						Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
						getView().returnDataToParent(parameter);
					} else {
						// The key is read only after the save succeeded, from the model's current
						// data entity.
						Object pkValue = getModel().getDataEntity().getPkValue();
						getView().returnDataToParent(pkValue);
					}
				}
			}
		}
	}
}
