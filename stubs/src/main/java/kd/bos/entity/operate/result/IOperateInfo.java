package kd.bos.entity.operate.result;

/** Stand-in for the host's operation message of one data entity. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
