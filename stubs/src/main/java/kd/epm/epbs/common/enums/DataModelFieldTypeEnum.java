package kd.epm.epbs.common.enums;

/** Stand-in for the base library's data model field kinds. */
public enum DataModelFieldTypeEnum {
    METRIC, DIM
}
