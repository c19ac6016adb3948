package kd.bos.entity.operate.result;

/** Stand-in for the host's operation message of one data entity. */
public interface IOperateInfo {
    String getMessage();
}
