/*
 * Indicator types whose values are the stored dropdown codes "1" (base) and "2" (calculated).
 */
package kd.epm.epic.common.enums;

/**
 * 指标类型，值与 epic_indicator.type 下拉项一致
 */
public enum IndicatorTypeEnum {
    BASE_INDICATOR("1"),
    CALC_INDICATOR("2");

    private final String value;

    IndicatorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
