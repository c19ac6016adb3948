/*
 * Mutable indicator bean filled by its setters. The dimension list and the filter map are final
 * and returned directly, so callers change them in place; the filters keep their insertion order.
 * getAllRefNumbers asks the IndicatorServiceHelper singleton, by this indicator's number, for the
 * indicators that reference it.
 */
package kd.epm.epic.business.indicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 指标
 */
public class Indicator {
    private Long id;
    private String number;
    private String name;
    private String type;
    /**
     * A primitive field, so an indicator without a data model reads 0.
     */
    private long datamodelId;
    private String metric;
    private String indicatorFormula;
    /**
     * The list keeps the order of the indicator's dimension rows.
     */
    private final List<AnalysisDim> dimlist = new ArrayList<>();
    /** 过滤维度 -> 过滤值（逗号分隔） */
    private final Map<String, String> filters = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(long datamodelId) {
        this.datamodelId = datamodelId;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getIndicatorFormula() {
        return indicatorFormula;
    }

    public void setIndicatorFormula(String indicatorFormula) {
        this.indicatorFormula = indicatorFormula;
    }

    public List<AnalysisDim> getDimlist() {
        return dimlist;
    }

    public Map<String, String> getFilters() {
        return filters;
    }

    /**
     * 直接或经由其他指标级联引用本指标的指标编码（可修改的新集合）
     */
    public Set<String> getAllRefNumbers() {
        // The lookup is by number, so the number must be set first.
        return IndicatorServiceHelper.get().getAllRefNumbers(number);
    }
}
