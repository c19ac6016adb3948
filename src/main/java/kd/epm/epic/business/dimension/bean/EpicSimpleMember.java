/*
 * Immutable holder of a member's number and name.
 */
package kd.epm.epic.business.dimension.bean;

/**
 * 维度成员的编码与名称
 */
public class EpicSimpleMember {
    private final String number;
    private final String name;

    public EpicSimpleMember(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
