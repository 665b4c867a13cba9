// Stands in for the platform's tree model of a tree list: the group tree (root "0" with the stored groups below) and the focused node.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel implements ITreeModel {
    private final GroupProp groupProp;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    /** The root, built on first use from the group entity's rows (parent field "parent"). */
    @Override
    public TreeNode getRoot() {
        if (root == null) {
            root = new TreeNode(null, "0", "root");
            if (groupProp != null && groupProp.getBaseEntityId() != null) {
                DynamicObject[] groups = BusinessDataServiceHelper.load(groupProp.getBaseEntityId(), "id,name,parent",
                        new kd.bos.orm.query.QFilter[0]);
                Map<String, TreeNode> nodes = new HashMap<>();
                for (DynamicObject group : groups) {
                    String id = String.valueOf(group.getPkValue());
                    nodes.put(id, new TreeNode(null, id, group.getString("name")));
                }
                for (DynamicObject group : groups) {
                    TreeNode node = nodes.get(String.valueOf(group.getPkValue()));
                    Object parent = group.get("parent");
                    Object parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
                    TreeNode parentNode = parentId == null ? null : nodes.get(String.valueOf(parentId));
                    (parentNode == null ? root : parentNode).addChild(node);
                    node.setParentid(parentNode == null ? root.getId() : parentNode.getId());
                }
            }
        }
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId == null ? getRoot().getId() : currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId == null ? null : nodeId.toString();
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }
}
