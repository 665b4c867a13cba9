// Stands in for the platform's TreeNode: a node of a tree (id, parent, text, children) that finds nodes and their levels.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    /** This node or the descendant with the given id; null when there is none. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Level of the node with the given id, this node being at the given level; -1 when it is not found. */
    public int getNodeLevel(String nodeId, int level) {
        if (nodeId == null) {
            return -1;
        }
        if (nodeId.equals(id)) {
            return level;
        }
        if (children != null) {
            for (TreeNode child : children) {
                int found = child.getNodeLevel(nodeId, level + 1);
                if (found >= 0) {
                    return found;
                }
            }
        }
        return -1;
    }
}
