/*
 * One error code paired with a fixed message; getMsg returns that text as written, without a
 * resource lookup.
 */
package kd.epm.epic.common.enums;

/**
 * 业务错误码
 */
public enum EpicErrorCode {
    VAR_FIELD_TYPE_INIT_ERROR("epic.var_field_type_init_error", "变量类型初始化失败：类型不能为空。");

    private final String code;
    private final String msg;

    EpicErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
