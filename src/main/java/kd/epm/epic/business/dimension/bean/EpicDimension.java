/*
 * Immutable pair of a dimension id and its type value; the type value is null when it could not be
 * resolved.
 */
package kd.epm.epic.business.dimension.bean;

/**
 * 维度
 */
public class EpicDimension {
    private final Long id;
    private final String dimType;

    public EpicDimension(Long id, String dimType) {
        this.id = id;
        this.dimType = dimType;
    }

    public Long getId() {
        return id;
    }

    /**
     * 维度类型的值，与 DimTypeEnum.getValue() 比较
     */
    public String getDimType() {
        return dimType;
    }
}
