/*
 * Holds the member operation for an indicator import; it starts as MemberOperEnum.ADD until the
 * setter changes it.
 */
package kd.epm.epic.business.indicator.imports;

import kd.epm.epbs.business.model.view.context.MemberOperEnum;

/**
 * 指标导入上下文
 */
public class EpicIndicatorImportContext {
    private MemberOperEnum operationType = MemberOperEnum.ADD;

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }
}
