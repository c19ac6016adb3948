package kd.bos.dataentity;

/** Stand-in for the host's operation options (the code passes none). */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
