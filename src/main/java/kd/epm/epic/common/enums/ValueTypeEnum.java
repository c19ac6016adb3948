package kd.epm.epic.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 试计算的取值类型，值为结果列的标识
 */
public enum ValueTypeEnum {
    ORIGINAL("original", "原始值"),
    EPM_YOY_VALUE("epm_yoy_value", "同比值"),
    EPM_YOY_RATE("epm_yoy_rate", "同比增长率"),
    EPM_YOY_AMOUNT("epm_yoy_amount", "同比增长额"),
    EPM_QOQ_VALUE("epm_qoq_value", "环比值"),
    EPM_QOQ_RATE("epm_qoq_rate", "环比增长率"),
    EPM_QOQ_AMOUNT("epm_qoq_amount", "环比增长额");

    private final String value;
    private final String name;

    ValueTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ValueTypeEnum_" + ordinal(), "epm-epic-common");
    }

    public static ValueTypeEnum getByValue(String value) {
        for (ValueTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
