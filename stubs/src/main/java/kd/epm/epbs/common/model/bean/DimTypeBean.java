package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/** Stand-in for the base library's dimension type: its row's number and view flag. */
public class DimTypeBean {
    private final String number;
    private final boolean showView;

    public DimTypeBean(String number, boolean showView) {
        this.number = number;
        this.showView = showView;
    }

    /** The type enum of the number, or null for a type it does not know. */
    public DimTypeEnum getDimTypeEnum() {
        return DimTypeEnum.getByValue(number);
    }

    public boolean isShowView() {
        return showView;
    }
}
