/*
 * Variable types offered in skill and prompt forms, each with an identical type code and display
 * name. They are used through FieldType to build dropdown options.
 */
package kd.epm.epic.formplugin.system.model;

import kd.epm.epic.formplugin.system.help.FieldType;

public enum VarFieldType implements FieldType{

    STRING("String", "String"),
    INTEGER("Integer", "Integer"),
    OBJECT("Object", "Object"),
    ARRAY_STRING("Array<String>", "Array<String>"),
    ARRAY_INTEGER("Array<Integer>", "Array<Integer>"),
    ARRAY_OBJECT("Array<Object>", "Array<Object>");

    private String type;
    private String name;

    /**
     * Subset that leaves out OBJECT and ARRAY_OBJECT.
     */
    public static final VarFieldType[] COMMON_VAR_FIELD_TYPE = new VarFieldType[] { STRING, INTEGER, ARRAY_STRING, ARRAY_INTEGER };

    private VarFieldType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    // Getters and Setters
    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 根据类型解析 VarFieldType 枚举实例。

     * @param type 类型字符串，例如 "String"、"Integer"、"Array<String>" 等
     * @return 对应的 VarFieldType 枚举常量
     */
    public static VarFieldType parse(String type) {
        // Matching is exact and case-sensitive on the type code; a null or unknown code such as
        // "string" or "Map" falls back to STRING rather than failing.
        for(VarFieldType fieldType : values()){
            if(fieldType.getType().equals(type)){
                return fieldType;
            }
        }
        return VarFieldType.STRING;
    }

}
