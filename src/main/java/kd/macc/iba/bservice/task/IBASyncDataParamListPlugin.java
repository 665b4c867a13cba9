/*
 * List plugin for sync-parameter records. filterContainerInit fills the model-name filter column
 * with the models of the analysis system currently chosen in the list's filter, built through
 * getComboItemList and queryModelByAnaSystem. beforeDoOperation cancels the enable status
 * operation when the first selected record's model gets a non-empty message from
 * ValidatorTipsUtil.isModelNewVersion.
 */
package kd.macc.iba.bservice.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.util.ValidatorTipsUtil;

/**
 * 同步数据参数 列表插件类
 */
public class IBASyncDataParamListPlugin extends AbstractListPlugin {
    /**
     * filterContainer界面的初始化
     *
     * @param args filterContainer界面的初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Looks for the column bound to model.name and uses the first match.
        SchemeFilterColumn modelSchemeFilterColumn = (SchemeFilterColumn) args.getSchemeFilterColumns().stream()
                .filter(v -> v.getFieldName().equals("model.name"))
                .findFirst().orElse(null);

        // 处理没有字段的情况
        if (modelSchemeFilterColumn == null) {
            return;
        }

        //动态下拉
        modelSchemeFilterColumn.setComboItems(this.getComboItemList());
    }

    /**
     * Builds one combo item per model, captioned with its name and valued with its id as a string.
     * It returns an empty list when there are no control filters, no system.id filter or an empty
     * system id.
     */
    private List<ComboItem> getComboItemList()
    {
        List<ComboItem> comboItemList = new ArrayList<>();
        //获取事过滤面板对象
        ControlFilters controlFilters = ((IListView)getView()).getControlFilters();
        if (controlFilters == null) {
            return comboItemList;
        }
        List<Object> filterList = controlFilters.getFilter("system.id");
        if (filterList != null && !filterList.isEmpty()) {
            // Only the first system.id filter value is used, read as a numeric string; for
            // example, "123" queries the models with analysis_system 123.
            String systemId = (String)filterList.get(0);
            if(StringUtils.isEmpty(systemId))
            {
                return comboItemList;
            }
            DynamicObjectCollection dyCol = this.queryModelByAnaSystem(Long.parseLong(systemId));
            dyCol.forEach(dy -> {
                long id = dy.getLong("id");
                String name = dy.getString("name");
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(name));
                item.setValue(String.valueOf(id));
                item.setItemVisible(true);
                comboItemList.add(item);
            });

            return comboItemList;
        }
        return comboItemList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof StatusConvert) {
            StatusConvert source = (StatusConvert) args.getSource();
            if ("enable".equals(source.getOperateKey())) {
                // Only the first selected row's record is loaded and checked.
                Object primaryKeyValue = source.getListSelectedData().get(0).getPrimaryKeyValue();
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "iba_syncdataparam");
                // 判断非新版本，提示禁止
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(dynObj.getLong("model_id"));
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    getView().showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * The varargs ids go into a single in filter, and the query returns plain rows with id, name
     * and analysis_system in no set order.
     */
    private DynamicObjectCollection queryModelByAnaSystem(Object... anaSystemIds) {
        return QueryServiceHelper.query(
                "iba_analysismodel",
                "id,name,analysis_system",
                new QFilter("analysis_system", QCP.in, anaSystemIds).toArray(),
                null
        );
    }
}
