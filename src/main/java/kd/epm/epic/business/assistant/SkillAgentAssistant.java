/*
 * Wraps a skill record as an agent assistant. It copies the record's id, number, name and
 * description into final fields when the object is built, so later changes to the record are not
 * reflected.
 */
package kd.epm.epic.business.assistant;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以技能作为代理助手
 */
public class SkillAgentAssistant implements IAgentAssistant {
    private final Long id;
    private final String number;
    private final String name;
    private final String description;

    /**
     * Each value is read from the record once, here; the getters never touch the record again.
     */
    public SkillAgentAssistant(DynamicObject skill) {
        this.id = skill.getLong("id");
        this.number = skill.getString("number");
        this.name = skill.getString("name");
        this.description = skill.getString("description");
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
