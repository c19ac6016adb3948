/*
 * Fixed output variables a prompt or tool can produce. Each pairs a variable key such as
 * "prompt_output" with a multilingual label and an OutFieldType; all three use
 * OutFieldType.STRING.
 */
package kd.epm.epic.formplugin.system.model;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum OutPreVar {

    GPT_OUTPUT("prompt_output",
            new MultiLangEnumBridge("默认输出", "OutPreVar_1", "epm-epic-formplugin"),
            OutFieldType.STRING),
    RESONING_OUTPUT("reasoning_output",
            new MultiLangEnumBridge("推理过程输出", "OutPreVar_2", "epm-epic-formplugin"),
            OutFieldType.STRING),
    TOOL_OUTPUT("tool_output",
            new MultiLangEnumBridge("工具默认输出", "OutPreVar_3", "epm-epic-formplugin"),
            OutFieldType.STRING);

    private String var;
    private MultiLangEnumBridge name;
    private OutFieldType type;

    private OutPreVar(String var, MultiLangEnumBridge name, OutFieldType type) {
        this.var = var;
        this.name = name;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    /**
     * Enum constants are single shared instances, so any setter here changes the value for every
     * user of that constant.
     */
    public void setVar(String var) {
        this.var = var;
    }

    /**
     * The label is resolved through loadKDString on each call rather than kept as fixed text.
     */
    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    public OutFieldType getType() {
        return type;
    }

    public void setType(OutFieldType type) {
        this.type = type;
    }


}
