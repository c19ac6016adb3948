/*
 * Carries one kanban between KanbanHelper and its callers. id is the record id as a string and
 * modifyTime is formatted text. Unknown JSON properties are ignored when deserialising.
 */
package kd.epm.epic.business.kanban;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 看板
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KanbanItemDTO {
    private String id;
    private String name;
    private String content;
    /**
     * False on a new DTO; KanbanHelper.toDTO fills it from the isdefault field.
     */
    private boolean isDefault;
    private boolean open;
    /**
     * Text rather than a date, so sort order depends on the format used in KanbanHelper.toDTO.
     */
    private String modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
