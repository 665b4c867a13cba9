// Stands in for the platform's FilterFieldBuildOption: which entities' fields a filter column list takes.
package kd.bos.metadata.treebuilder;

import java.util.LinkedHashSet;
import java.util.Set;

public class FilterFieldBuildOption {

    private boolean compatibleProductMode;
    private final Set<String> selectedEntity = new LinkedHashSet<>();

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }

    /** The numbers of the main entity and of the entries whose fields are taken. */
    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }
}
