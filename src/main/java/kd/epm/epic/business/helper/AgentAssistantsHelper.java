/*
 * Builds one SkillAgentAssistant for each skill whose enable field equals "1", in order of skill
 * number.
 */
package kd.epm.epic.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.assistant.IAgentAssistant;
import kd.epm.epic.business.assistant.SkillAgentAssistant;

/**
 * 给对话工作流提供代理助手：每个启用的技能是一个助手
 */
public class AgentAssistantsHelper {

    public static List<IAgentAssistant> getAgentAssistants() {
        List<IAgentAssistant> list = new ArrayList<>();
        for (DynamicObject skill : QueryServiceHelper.query("epic_skills", "id, number, name, description",
                new QFilter("enable", "=", "1").toArray(), "number asc")) {
            list.add(new SkillAgentAssistant(skill));
        }
        return list;
    }
}
