// Stands in for the platform's MultiLangEnumBridge: a shown text of an enum with its resource key.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        // ResManager here ignores the key and returns the text untranslated; the platform's
        // translates.
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String loadKDString() {
        return getDescription();
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
