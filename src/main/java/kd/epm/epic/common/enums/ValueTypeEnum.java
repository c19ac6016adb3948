/*
 * Value types for a trial calculation: the original value and, for year-on-year and
 * period-on-period comparison, the compared value, growth rate and growth amount. value identifies
 * the result column, and getByValue maps a column id back to its type.
 */
package kd.epm.epic.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 试计算的取值类型，值为结果列的标识
 */
public enum ValueTypeEnum {
    ORIGINAL("original", new MultiLangEnumBridge("原始值", "ValueTypeEnum_0", "epm-epic-common")),
    EPM_YOY_VALUE("epm_yoy_value", new MultiLangEnumBridge("同比值", "ValueTypeEnum_1", "epm-epic-common")),
    EPM_YOY_RATE("epm_yoy_rate", new MultiLangEnumBridge("同比增长率", "ValueTypeEnum_2", "epm-epic-common")),
    EPM_YOY_AMOUNT("epm_yoy_amount", new MultiLangEnumBridge("同比增长额", "ValueTypeEnum_3", "epm-epic-common")),
    EPM_QOQ_VALUE("epm_qoq_value", new MultiLangEnumBridge("环比值", "ValueTypeEnum_4", "epm-epic-common")),
    EPM_QOQ_RATE("epm_qoq_rate", new MultiLangEnumBridge("环比增长率", "ValueTypeEnum_5", "epm-epic-common")),
    EPM_QOQ_AMOUNT("epm_qoq_amount", new MultiLangEnumBridge("环比增长额", "ValueTypeEnum_6", "epm-epic-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ValueTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The label is resolved on each call, so it follows the current language.
        return name.loadKDString();
    }

    public static ValueTypeEnum getByValue(String value) {
        for (ValueTypeEnum type : values()) {
            // The match is exact and case-sensitive; an unknown or null value returns null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
