/*
 * Guards the group tree toolbar: a "btnnew" click on a non-root node loads that group's record,
 * and if its level is above 9 the click is cancelled with a tip; every other click goes to the
 * base plugin unchanged.
 */
package kd.macc.iba.system.index;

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
 * 指标分组树，新增分组时限制最多10级
 */
public class IBAIndexTreeList extends TemplateGroupBaseDataPlugin {
    @Override
    public void treeToolbarClick(EventObject evt) {
        ITreeModel treeModel = getTreeModel();
        Control ctl = (Control) evt.getSource();
        GroupProp prop = getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // The root node is skipped because its id is not parsed into a stored group record; other
        // node ids must parse as longs.
        if (ctl.getKey().equals("btnnew") && !currentNodeId.equals(getTreeModel().getRoot().getId())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(currentNodeId), entityId);
            Object level = dynamicObject.get("level");
            // Level 9 still allows a child, level 10 cancels it; a record with no level is never
            // blocked. The event is cast to BeforeClickEvent so it can be cancelled.
            if (level != null && (Integer) level > 9) {
                getView().showTipNotification(ResManager.loadKDString("“指标分组”最多只能创建10级。", "IBAIndexTreeList_0", "macc-iba-formplugin"));
                ((BeforeClickEvent) evt).setCancel(true);
                return;

            }
        }
        // Reached only when the click was not cancelled above.
        super.treeToolbarClick(evt);
    }
}
