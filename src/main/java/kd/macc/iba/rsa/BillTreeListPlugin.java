/*
 * Base of the bill lists beside a group tree (risk groups): keeps the list view as treeListView,
 * lists the rows of the current group and the groups below it, and plays the tree toolbar: "btnnew"
 * opens a new group under the current node, "btnedit" the current group, "btndel" deletes a group
 * that has no child and no bill. When a group form returns, or after new data, the tree is rebuilt.
 */
package kd.macc.iba.rsa;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BillTreeListPlugin extends AbstractListPlugin {

    private static final String GROUP_ACTION = "billtreegroup";

    /** The list view the tree belongs to. */
    protected IListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        this.treeListView = view instanceof IListView ? (IListView) view : null;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    /** Rebuilds the tree from the stored groups, focuses the given node (or keeps the current one) and lists again. */
    public void refreshTreeNode(Object nodeId) {
        ITreeModel treeModel = getTreeModel();
        if (treeModel == null) {
            return;
        }
        Object focus = nodeId == null ? treeModel.getCurrentNodeId() : nodeId;
        treeModel.setRoot(null);
        TreeNode root = treeModel.getRoot();
        treeModel.setCurrentNodeId(focus != null && root.getTreeNode(focus.toString()) != null ? focus : root.getId());
        treeListView.refresh();
    }

    /** A click on the tree toolbar. */
    public void treeToolbarClick(EventObject e) {
        Object source = e.getSource();
        String key = source instanceof Control ? ((Control) source).getKey() : String.valueOf(source);
        ITreeModel treeModel = getTreeModel();
        GroupProp groupProp = treeModel == null ? null : treeModel.getGroupProp();
        if (groupProp == null) {
            return;
        }
        String currentNodeId = String.valueOf(treeModel.getCurrentNodeId());
        boolean atRoot = treeModel.getRoot().getId().equals(currentNodeId);
        if ("btnnew".equals(key)) {
            showGroupForm(groupProp.getGroupTableName(), atRoot ? null : currentNodeId, null);
        } else if ("btnedit".equals(key) || "btndel".equals(key)) {
            if (atRoot) {
                getView().showTipNotification(ResManager.loadKDString("请选择分组。", "BillTreeListPlugin_0", "macc-iba-formplugin", new Object[0]));
            } else if ("btnedit".equals(key)) {
                showGroupForm(groupProp.getGroupTableName(), null, currentNodeId);
            } else {
                deleteGroup(groupProp, currentNodeId);
            }
        }
    }

    private void showGroupForm(String groupEntity, String parentId, String groupId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(groupEntity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (groupId == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("parentid", parentId);
        } else {
            parameter.setPkId(Long.valueOf(groupId));
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, GROUP_ACTION));
        getView().showForm(parameter);
    }

    private void deleteGroup(GroupProp groupProp, String groupId) {
        Long id = Long.valueOf(groupId);
        boolean hasChild = QueryServiceHelper.exists(groupProp.getGroupTableName(), new QFilter[]{new QFilter("parent", "=", id)});
        boolean used = QueryServiceHelper.exists(treeListView.getEntityId(), new QFilter[]{new QFilter(groupProp.getName(), "=", id)});
        if (hasChild || used) {
            getView().showTipNotification(ResManager.loadKDString("分组下存在下级分组或数据，不能删除。", "BillTreeListPlugin_1", "macc-iba-formplugin", new Object[0]));
            return;
        }
        DeleteServiceHelper.delete(groupProp.getGroupTableName(), new QFilter[]{new QFilter("id", "=", id)});
        refreshTreeNode(treeListView.getTreeModel().getRoot().getId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (GROUP_ACTION.equals(e.getActionId())) {
            refreshTreeNode(null);
        }
    }
}
