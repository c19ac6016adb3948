/*
 * Holds the settings of a member import. The model, dimension, view and dimension type are fixed
 * at construction; only the operation type can change, and it stays ADD until setOperationType is
 * called, as the import task does before handing the context on.
 */
package kd.epm.epic.business.dimension.imports;

import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * 维度成员导入上下文：体系、维度、视图、维度类型和导入方式（ADD 只新增，ADD_AND_UPDATE 新增并更新）
 */
public class EpicMemberImportContext {

    private final long modelId;
    private final long dimensionId;
    private final long viewId;
    private final DimTypeEnum dimTypeEnum;
    /**
     * Defaults to ADD, so a context that nobody sets only inserts new members.
     */
    private MemberOperEnum operationType = MemberOperEnum.ADD;

    public EpicMemberImportContext(long modelId, long dimensionId, long viewId, DimTypeEnum dimTypeEnum) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.dimTypeEnum = dimTypeEnum;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public long getViewId() {
        return viewId;
    }

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }
}
