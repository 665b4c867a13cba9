// Stands in for the platform's TreeNodeCheckListener: receives the checks of tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
