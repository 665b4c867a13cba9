// Stands in for the platform's TreeView: a tree shown on the form; treeNodeCheck(id, checked) plays a check of a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Plays a check (or uncheck) of a node by the user. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(evt);
        }
    }
}
