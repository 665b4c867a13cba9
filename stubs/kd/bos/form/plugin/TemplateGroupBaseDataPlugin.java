// Stands in for the platform's TemplateGroupBaseDataPlugin: the list plug-in of a basedata with a group tree (rows of the current group, tree toolbar clicks open the group form).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class TemplateGroupBaseDataPlugin extends AbstractListPlugin {

    /** A click on the group tree's toolbar: "btnnew" opens a new group under the current node, "btnedit" edits it. */
    public void treeToolbarClick(EventObject e) {
        if (e instanceof BeforeClickEvent && ((BeforeClickEvent) e).isCancel()) {
            return;
        }
        Object source = e.getSource();
        String key = source instanceof Control ? ((Control) source).getKey() : String.valueOf(source);
        Object nodeId = getTreeModel().getCurrentNodeId();
        String currentNodeId = nodeId == null ? null : nodeId.toString();
        if ("btnnew".equals(key) || "btnedit".equals(key)) {
            String entityId = getTreeModel().getGroupProp() == null ? null : getTreeModel().getGroupProp().getBaseEntityId();
            BaseShowParameter parameter = createFormShowParameter(entityId, currentNodeId, key);
            getView().showForm(parameter);
        }
    }

    /** Below the root, the list shows the rows of the current group and of the groups under it. */
    @Override
    public void setFilter(SetFilterEvent e) {
        GroupProp groupProp = getTreeModel() == null ? null : getTreeModel().getGroupProp();
        Object nodeId = groupProp == null ? null : getTreeModel().getCurrentNodeId();
        TreeNode root = nodeId == null ? null : getTreeModel().getRoot();
        if (root == null || root.getId().equals(nodeId.toString())) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        TreeNode node = root.getTreeNode(nodeId.toString());
        collectIds(node, nodeId.toString(), ids);
        e.getQFilters().add(new QFilter(groupProp.getName(), "in", ids));
    }

    private static void collectIds(TreeNode node, String id, List<Long> ids) {
        ids.add(Long.parseLong(id));
        if (node != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectIds(child, child.getId(), ids);
            }
        }
    }

    protected BaseShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(entityId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("btnedit".equals(actionId)) {
            parameter.setPkId(currentNodeId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setCustomParam("parentid", currentNodeId);
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        return parameter;
    }
}
