/*
 * Enum with one constant, CUSTOM, whose value is "custom".
 */
package kd.epm.epic.business.enums;

/**
 * 模型风格：value 为小写，提示词表单的 model_style 下拉存其大写
 */
public enum EpicLlmStyle {
    CUSTOM("custom");

    private final String value;

    EpicLlmStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
