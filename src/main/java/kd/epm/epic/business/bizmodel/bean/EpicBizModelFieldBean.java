/*
 * Immutable value describing one business model field: its entry row id, number, name, metric
 * flag, data type, linked dimension id and view ids. The service helper fills it from field entry
 * rows.
 */
package kd.epm.epic.business.bizmodel.bean;

import java.util.Collection;

/**
 * 业务模型字段
 */
public class EpicBizModelFieldBean {
    /** 字段数据类型，值与 epic_bizmodel.fieldentry.datatype 下拉项一致 */
    public enum DataType {
        TEXT, INTEGER, DECIMAL, AMOUNT, DATE;

        /**
         * INTEGER, DECIMAL and AMOUNT count as numeric; TEXT and DATE do not.
         */
        public boolean isDigital() {
            return this == INTEGER || this == DECIMAL || this == AMOUNT;
        }
    }

    private final Long id;
    private final String number;
    private final String name;
    private final boolean metric;
    private final DataType dataType;
    private final long dimensionId;
    /**
     * The collection passed to the constructor is stored as is, so the caller and this bean share
     * it.
     */
    private final Collection<Long> views;

    public EpicBizModelFieldBean(Long id, String number, String name, boolean metric, DataType dataType, long dimensionId,
                                 Collection<Long> views) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.metric = metric;
        this.dataType = dataType;
        this.dimensionId = dimensionId;
        this.views = views;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isMetric() {
        return metric;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public Collection<Long> getViews() {
        return views;
    }
}
