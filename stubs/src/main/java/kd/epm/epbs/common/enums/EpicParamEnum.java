package kd.epm.epbs.common.enums;

/** Stand-in for the base library's app parameter numbers: the group is the app parameter form. */
public enum EpicParamEnum {
    EPIC_PARAMS("epic_params"),
    AGENT_URL("agenturl");

    private final String number;

    EpicParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
