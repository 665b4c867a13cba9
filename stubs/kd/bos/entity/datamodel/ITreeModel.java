// Stands in for the platform's ITreeModel: the group tree beside a tree list (root, current node, group property).
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    GroupProp getGroupProp();
}
