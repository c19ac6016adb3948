package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the host's multi-language text bridge: a text with its resource key and arguments. */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        this.args = args;
    }

    public String getDescription() { return description; }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
