/*
 * Model tags identified by the key string used when matching a model's tags.
 */
package kd.epm.epic.common.enums;

/**
 * 模型标签：tagKey 与服务 modeltags 中的 {"tagKey": ...} 比较
 */
public enum ModelTagEnum {
    REASONING_CONTENT("reasoning_content");

    private final String tagKey;

    ModelTagEnum(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagKey() {
        return tagKey;
    }
}
