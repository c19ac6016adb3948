package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/** Stand-in for the base library's dimension type: its row's id, number, name and view flag. */
public class DimTypeBean {
    private final long id;
    private final String number;
    private final String name;
    private final boolean showView;

    public DimTypeBean(long id, String number, String name, boolean showView) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.showView = showView;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The type enum of the number, or null for a type it does not know. */
    public DimTypeEnum getDimTypeEnum() {
        return DimTypeEnum.getByValue(number);
    }

    public boolean isShowView() {
        return showView;
    }
}
