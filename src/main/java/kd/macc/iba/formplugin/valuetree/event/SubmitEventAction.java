/*
 * Submits the value tree by first saving it and then running the submit operation. checkParam
 * rejects a blank or empty-array relation before the base check runs. execute repeats the save
 * action's validation, tag storage and isuse marking, reusing SaveEventAction.parseChildren.
 * Submit is attempted only after the save succeeds.
 */
package kd.macc.iba.formplugin.valuetree.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.macc.iba.enums.IndexActionEnum;
import kd.macc.iba.formplugin.valuetree.helper.ValueTreeHelper;
import kd.macc.iba.index.param.SaveEventParam;
import kd.macc.iba.index.result.ActionEventResult;

/**
 * 提交事件
 */
public class SubmitEventAction extends EventAction<SaveEventParam> {
    public SubmitEventAction() {
        super(IndexActionEnum.SUBMIT);
    }

    @Override
    ActionEventResult checkParam(SaveEventParam param) {
        String indexDataInfo = param.getIndexDataInfo();
        // Checked before super.checkParam, so an empty tree fails with this localized message
        // before any base rule runs.
        if (StringUtils.isBlank(indexDataInfo) || "[]".equals(indexDataInfo)) {
            return ActionEventResult.fail(ResManager.loadKDString("指标价值树关系不能为空。","SubmitEventAction_0",
                    "macc-iba-formplugin"));
        }
        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, SaveEventParam param) {
        IDataModel model = view.getModel();
        // 参数校验
        String indexDataInfo = param.getIndexDataInfo();
        // Same validation as saving; a false result returns null and leaves the model untouched.
        if (!ValueTreeHelper.checkValueTreeParamValid(view, (DynamicObjectCollection)model.getValue("analysistype"), indexDataInfo)) {
            return null;
        }
        // 保存指标数据
        model.setValue("indexdatainfo_tag", indexDataInfo);

        Set<String> userIndexIds = new HashSet<>(10);
        if (StringUtils.isNotBlank(indexDataInfo) && !"[]".equals(indexDataInfo)) {
            JSONArray jsonArray = JSON.parseArray(indexDataInfo);
            SaveEventAction.parseChildren(jsonArray, userIndexIds);
        }

        // 设置指标是否应用字段值
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Rows not referenced by any tree node are reset to false, so isuse always reflects the
        // current tree after this loop.
        for (DynamicObject dynamicObject : entryEntity) {
            if (userIndexIds.contains(dynamicObject.getString("fasindex.id"))) {
                dynamicObject.set("isuse", Boolean.TRUE);
            } else {
                dynamicObject.set("isuse",  Boolean.FALSE);
            }
        }

        // The save carries the sumbit_donothing variable, while the submit that follows runs
        // without any option.
        OperateOption operateOption = OperateOption.create();
        // 保存时携带 sumbit_donothing 标记，随后再执行提交
        operateOption.setVariableValue("sumbit_donothing", "sumbit_donothing");
        OperationResult saveResult = view.invokeOperation("save", operateOption);

        // 提交
        if (saveResult.isSuccess()) {
            // Reached only when the save succeeded; a failed save skips submit entirely.
            OperationResult submitResult = view.invokeOperation("submit");
            if (!submitResult.isSuccess()) {
                return ActionEventResult.fail("submitOperation is failed");
            }
            return ActionEventResult.success(null);
        }

        // Uses the same message as a failed submit, so a caller cannot tell which of the two steps
        // failed.
        return ActionEventResult.fail("submitOperation is failed");
    }



}
