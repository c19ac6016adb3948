package kd.epm.epbs.common.enums.model;

/** Stand-in for the base library's dimension types; the value is the type row's number. */
public enum DimTypeEnum {
    Account(true), Entity(false), Year(false), Period(false);

    private final boolean dataType;

    DimTypeEnum(boolean dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return name();
    }

    /** Whether members of this type carry a data type. */
    public boolean hasDataType() {
        return dataType;
    }

    public static DimTypeEnum getByValue(String value) {
        for (DimTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
