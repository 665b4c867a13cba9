/*
 * Risk category tree list that filters the list to the selected category and everything below it,
 * refreshes the tree after new data, and limits how deep new categories can be created. setFilter
 * walks the tree model recursively from the current node to collect ids. It adds no condition at
 * the root, and adds a group-is-null condition when the node id is not found in the tree.
 * treeToolbarClick blocks the new button at deep levels before handing off to the base class.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class RiskGroupTreeListPlugin extends BillTreeListPlugin implements TreeNodeCheckListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 刷新风险类别树
		refreshTreeNode(null);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = getView().getControl("treeview");
		treeView.addTreeNodeCheckListener(this);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		if (getTreeModel().getCurrentNodeId() != null) {
			String currentNodeId = getTreeModel().getCurrentNodeId().toString();
			// 根节点时，不过滤
			if (getTreeModel().getRoot().getId().equals(currentNodeId)) {
				return;
			}

			// Node ids are parsed as long, so tree node ids must be numeric strings.
			List<Long> nodeIds = new ArrayList(10);
			nodeIds.add(Long.parseLong(currentNodeId));
			TreeNode currentNode = this.treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId);
			if (currentNode == null) {
				e.getQFilters().add(new QFilter("group", "is null", null));
			} else {
				// 递归获取所有子节点
				this.getChildId(nodeIds, currentNode);
				e.getQFilters().add(new QFilter("group", "in", nodeIds));
			}
		}
	}

	private void getChildId(List<Long> nodeIds, TreeNode node) {
		List<TreeNode> children = node.getChildren();
		if (children != null && children.size() > 0) {
			for (TreeNode child : children) {
				// Depth-first: each child id is added before the ids of its own descendants.
				nodeIds.add(Long.parseLong(child.getId()));
				this.getChildId(nodeIds, child);
			}
		}
	}

	@Override
	public void treeToolbarClick(EventObject e) {
		Control ctl = (Control)e.getSource();
		ITreeModel treeModel = this.getTreeModel();
		String currentNodeId = (String)treeModel.getCurrentNodeId();
		if (ctl.getKey().equals("btnnew")) {
			TreeNode root = treeModel.getRoot();
			// 获取当前选中节点的层级
			int nodeLevel = root.getNodeLevel(currentNodeId, 1);
			if (nodeLevel >= 4) {
				this.getView().showTipNotification(ResManager.loadKDString("风险类别最多只支持3个层级。", "RiskGroupTreeListPlugin_0", "data-rsa-formplugin", new Object[0]));
				return;
			}
		}
		// 其他按钮
		super.treeToolbarClick(e);
	}
}
