/*
 * Describes the functions the formula editor offers, one constant per function. The fixed headings
 * (function, usage, parameters, returns, example) come from ResManager on each call. Each
 * constant's descriptions are resolved through MultiLangEnumBridge when read, while usage and
 * example are plain strings. invokeBy fetches any of these texts by getter name, so callers can
 * pair a heading getter with its remark getter.
 */
package kd.epm.epic.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

/**
 * 公式编辑器支持的函数：说明、用法、参数类型、参数、返回值与示例
 */
public enum EpicQueryFuncsEnum {
    /**
     * paramTypes lists one type per argument, separated by commas, so IF takes three: a boolean
     * and two objects.
     */
    IF(new MultiLangEnumBridge("条件判断：条件成立时返回值1，否则返回值2。", "EpicQueryFuncsEnum_1", "epm-epic-common"),
            "IF(条件,值1,值2)", "boolean,object,object",
            new MultiLangEnumBridge("条件：比较表达式，如 A>0；值1、值2：数字、指标或表达式。", "EpicQueryFuncsEnum_6", "epm-epic-common"),
            new MultiLangEnumBridge("值1或值2。", "EpicQueryFuncsEnum_7", "epm-epic-common"), "IF(A>0,A,0)");

    private static final String PROJECT = "epm-epic-common";
    private final MultiLangEnumBridge funcRemark;
    private final String useRemark;
    private final String paramTypes;
    private final MultiLangEnumBridge paramsRemark;
    private final MultiLangEnumBridge returnsRemark;
    private final String exampleRemark;

    EpicQueryFuncsEnum(MultiLangEnumBridge funcRemark, String useRemark, String paramTypes, MultiLangEnumBridge paramsRemark,
            MultiLangEnumBridge returnsRemark, String exampleRemark) {
        this.funcRemark = funcRemark;
        this.useRemark = useRemark;
        this.paramTypes = paramTypes;
        this.paramsRemark = paramsRemark;
        this.returnsRemark = returnsRemark;
        this.exampleRemark = exampleRemark;
    }

    public String getFunc() {
        return ResManager.loadKDString("函数", "EpicQueryFuncsEnum_0", PROJECT);
    }

    public String getFuncRemark() {
        return funcRemark.loadKDString();
    }

    public String getUse() {
        return ResManager.loadKDString("用法", "EpicQueryFuncsEnum_2", PROJECT);
    }

    public String getUseRemark() {
        return useRemark;
    }

    public String getParams() {
        return ResManager.loadKDString("参数", "EpicQueryFuncsEnum_3", PROJECT);
    }

    public String getParamsRemark() {
        return paramsRemark.loadKDString();
    }

    public String getParamTypes() {
        return paramTypes;
    }

    public String getReturns() {
        return ResManager.loadKDString("返回值", "EpicQueryFuncsEnum_4", PROJECT);
    }

    public String getReturnsRemark() {
        return returnsRemark.loadKDString();
    }

    public String getExample() {
        return ResManager.loadKDString("示例", "EpicQueryFuncsEnum_5", PROJECT);
    }

    public String getExampleRemark() {
        return exampleRemark;
    }

    /**
     * 调用无参 getter，返回其文本，如 invokeBy("getUseRemark")
     */
    public String invokeBy(String getterName) {
        try {
            // getMethod finds only public methods, including inherited ones such as name(); an
            // unknown name or a failing getter becomes KDBizException, and a null return becomes
            // "null".
            return String.valueOf(EpicQueryFuncsEnum.class.getMethod(getterName).invoke(this));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
