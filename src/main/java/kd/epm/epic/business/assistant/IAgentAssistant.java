/*
 * Read-only view of an assistant's id, number, name and description.
 */
package kd.epm.epic.business.assistant;

/**
 * 对话工作流可用的代理助手
 */
public interface IAgentAssistant {
    Long getId();

    String getNumber();

    String getName();

    String getDescription();
}
