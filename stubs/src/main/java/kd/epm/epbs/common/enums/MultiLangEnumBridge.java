package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the base library's multi-language text: text, resource key, project and %s args. */
public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String project;
    private final Object[] args;

    public MultiLangEnumBridge(String text, String key, String project, Object... args) {
        this.text = text;
        this.key = key;
        this.project = project;
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project, args);
    }
}
