package kd.epm.epbs.common.constant;

/** Stand-in for the base library's dimension constants. */
public class DimConstant {
    /** Number of the measure field of a data model. */
    public static final String MEASURE_KEY = "measure";
}
