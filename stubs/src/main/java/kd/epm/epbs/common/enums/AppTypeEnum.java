package kd.epm.epbs.common.enums;

/** Stand-in for the base library's app types: app number and app id. */
public enum AppTypeEnum {
    EPIC("epic"), EPBS("epbs"), EMR("emr"), CM("cm"), BGMD("bgmd"), BG("bg");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getId() {
        return appNum;
    }

    public static AppTypeEnum getEnumByAppnum(String appNum) {
        for (AppTypeEnum e : values()) {
            if (e.appNum.equalsIgnoreCase(appNum)) {
                return e;
            }
        }
        return null;
    }
}
