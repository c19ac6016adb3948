package kd.bos.orm.query;

/** Stand-in for the host's filter comparison operators. */
public class QCP {
    public static final String equals = "=";
    public static final String like = "like";
}
