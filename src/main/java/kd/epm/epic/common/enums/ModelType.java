/*
 * Model service types: value is the stored and transmitted code, and getName returns a localized
 * label.
 */
package kd.epm.epic.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模型服务类型：value 存入 epic_service.modeltype，也作为 type 发给智能体服务
 */
public enum ModelType {
    LLM("0", "大语言模型", "ModelType_0"),
    EMBEDDING("1", "向量模型", "ModelType_1");

    private final String value;
    private final String name;
    private final String key;

    ModelType(String value, String name, String key) {
        this.value = value;
        this.name = name;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The Chinese text is the default for the resource key and is resolved per call in the
        // current language.
        return ResManager.loadKDString(name, key, "epm-epic-common");
    }
}
