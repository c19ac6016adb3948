/*
 * Holds the rows of an indicator query together with the display unit name; the row list is
 * created once, and callers fill it through getValues.
 */
package kd.epm.epic.business.indicator.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 指标查询结果：每行为维度值（按维度字段顺序）后接度量值（按度量字段顺序）
 */
public class QueryResult {
    private final List<Object[]> values = new ArrayList<>();
    private String showUnit;

    public List<Object[]> getValues() {
        return values;
    }

    /**
     * 显示单位，ShowUnitEnum 的名称
     */
    public String getShowUnit() {
        return showUnit;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }
}
