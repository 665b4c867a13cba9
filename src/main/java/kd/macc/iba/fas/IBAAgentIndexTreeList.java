/*
 * Tree list for AI index groups that intercepts the tree toolbar's new button to limit nesting
 * depth, and otherwise defers to the base group plugin.
 */
package kd.macc.iba.fas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * AI指标分组的树形列表
 */
public class IBAAgentIndexTreeList extends TemplateGroupBaseDataPlugin {


    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        GroupProp prop = this.getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // 选中节点时，不能创建超过10级的数据
        if (ctl.getKey().equals("btnnew") && !currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                    Long.valueOf(Long.parseLong(currentNodeId)), entityId);
            Object level = dynamicObject.get("level");
            // A level above 9 blocks creation: a node at level 10 is refused, while one at level 9
            // passes.
            if (level != null && (int) level > 9)
            {
                getView().showTipNotification(ResManager.loadKDString("“AI指标分组”最多只能创建10级。", "IBAAgentIndexTreeList_0",
                        "macc-iba-formplugin", new Object[0]));
                ((BeforeClickEvent) e).setCancel(true);
                return;
            }
        }
        super.treeToolbarClick(e);
    }
}
