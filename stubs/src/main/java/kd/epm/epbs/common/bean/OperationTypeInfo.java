package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Stand-in for the base library's operation type of an operation log: key and name. */
public class OperationTypeInfo {
    private final String key;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
