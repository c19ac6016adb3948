/*
 * Kinds of form that can be opened, with a lookup from their text code.
 */
package kd.epm.epic.common.enums;

/**
 * 智能中枢打开的界面类型
 */
public enum FormTypeEnum {
    FORM("form"),
    LIST("list"),
    BCM("bcm"),
    EMR("emr");

    private final String type;

    FormTypeEnum(String type) {
        this.type = type;
    }

    public static FormTypeEnum fromFormType(String formType) {
        for (FormTypeEnum value : values()) {
            // The match ignores case, so "LIST" finds LIST; an unknown or null code returns null.
            if (value.type.equalsIgnoreCase(formType)) {
                return value;
            }
        }
        return null;
    }
}
