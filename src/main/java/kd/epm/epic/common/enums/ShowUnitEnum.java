/*
 * Display units that scale a value by dividing it by 1 up to 100,000,000.
 */
package kd.epm.epic.common.enums;

import java.math.BigDecimal;

/**
 * 显示单位
 */
public enum ShowUnitEnum {
    ORIGINAL(1),
    THOUSAND(1000),
    TEN_THOUSAND(10000),
    MILLION(1000000),
    HUNDRED_MILLION(100000000);

    private final BigDecimal unit;

    ShowUnitEnum(long unit) {
        this.unit = BigDecimal.valueOf(unit);
    }

    public String bigDecimaltoString(BigDecimal value) {
        // Dividing by a power of ten always terminates, so the exact quotient needs no rounding:
        // 12345 in THOUSAND gives "12.345", and toPlainString keeps 1 in HUNDRED_MILLION as
        // "0.00000001" rather than "1E-8".
        return value.divide(unit).toPlainString();
    }
}
