package kd.epm.epic.formplugin.system.model;

import kd.epm.epic.formplugin.system.help.FieldType;

/**
 * Output variable types; type and name hold the same text, as in VarFieldType.
 */
public enum OutFieldType implements FieldType {

    STRING("String", "String");

    private final String type;
    private final String name;

    OutFieldType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

}
