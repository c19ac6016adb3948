package kd.epm.epbs.common.enums;

/** Stand-in for the base library's node text kinds: the name, or number and name. */
public enum ShowTypeEnum {
    NAME, NUMNAME
}
