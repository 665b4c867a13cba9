/*
 * Saves the value-tree form after checking the index relation JSON against the selected analysis
 * methods. execute stores the raw JSON in indexdatainfo_tag and collects every node id in the tree
 * through parseChildren. It then marks each entry row's isuse true when its fasindex.id was
 * collected and false otherwise, and finally invokes the form's save operation. The submit action
 * reuses parseChildren for the same collection.
 */
package kd.macc.iba.formplugin.valuetree.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.macc.iba.enums.IndexActionEnum;
import kd.macc.iba.formplugin.valuetree.helper.ValueTreeHelper;
import kd.macc.iba.index.param.SaveEventParam;
import kd.macc.iba.index.result.ActionEventResult;

/**
 * 保存事件
 */
public class SaveEventAction extends EventAction<SaveEventParam> {

    public SaveEventAction() {
        super(IndexActionEnum.SAVE);
    }

    @Override
    ActionEventResult checkParam(SaveEventParam param) {
        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, SaveEventParam param) {
        IDataModel model = view.getModel();
        // 参数校验
        String indexDataInfo = param.getIndexDataInfo();
        // A rejected tree returns null before the model is changed; the helper has already shown
        // the message to the user.
        if (!ValueTreeHelper.checkValueTreeParamValid(view, (DynamicObjectCollection)model.getValue("analysistype"), indexDataInfo)) {
            return null;
        }
        // 保存指标数据
        model.setValue("indexdatainfo_tag", indexDataInfo);

        Set<String> userIndexIds = new HashSet<>(10);
        // Blank input or an empty array leaves the id set empty, so every entry row below is
        // marked unused.
        if (StringUtils.isNotBlank(indexDataInfo) && !"[]".equals(indexDataInfo)) {
            JSONArray jsonArray = JSON.parseArray(indexDataInfo);
            parseChildren(jsonArray, userIndexIds);
        }

        // 设置指标是否应用字段值
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Matching is by string, so an entry whose fasindex id is 123 is used only if some tree
        // node has id "123".
        for (DynamicObject dynamicObject : entryEntity) {
            if (userIndexIds.contains(dynamicObject.getString("fasindex.id"))) {
                dynamicObject.set("isuse", Boolean.TRUE);
            } else {
                dynamicObject.set("isuse",  Boolean.FALSE);
            }
        }

        // A failed save returns null, like a rejected tree; success is returned only when the
        // operation succeeds.
        OperationResult saveResult = view.invokeOperation("save");
        if (!saveResult.isSuccess()) {
            return null;
        }

        return ActionEventResult.success(null);
    }
    /**
     * 递归收集指标树中的指标ID
     * @param jsonArray 指标树
     * @param userIndexIds 收集到的指标ID
     */
    public static void parseChildren(JSONArray jsonArray, Set<String> userIndexIds) {
        // Depth-first walk: each object element adds its id and then descends into its children
        // array; non-object elements are skipped, and the set keeps each id once.
        if (jsonArray == null) {
            return ;
        }
        for (Object o : jsonArray) {
            if (o instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)o;
                String indexId = jsonObject.getString("id");
                userIndexIds.add(indexId);
                // children解析逻辑
                JSONArray children = jsonObject.getJSONArray("children");
                if (children == null || children.isEmpty()) {
                    continue;
                }
                parseChildren(children, userIndexIds);
            }
        }
    }
}
