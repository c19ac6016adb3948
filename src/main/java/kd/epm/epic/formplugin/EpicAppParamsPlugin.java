package kd.epm.epic.formplugin;

import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

/**
 * @description: 应用参数设置
 */
public class EpicAppParamsPlugin extends ParamSetEditOperation {

}
