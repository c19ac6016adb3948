/*
 * Immutable entry of an indicator's dimension list: the number names the field the dimension uses,
 * and dimensionId points at the dimension itself.
 */
package kd.epm.epic.business.indicator;

/**
 * 指标的分析维度（dimlist 的一行）
 */
public class AnalysisDim {
    private final Long id;
    private final String number;
    private final String name;
    private final long dimensionId;

    public AnalysisDim(Long id, String number, String name, long dimensionId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimensionId = dimensionId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }

    public long getDimensionId() {
        return dimensionId;
    }
}
