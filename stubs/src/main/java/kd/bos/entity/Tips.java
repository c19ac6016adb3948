package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in: a hover tip of a control (runtime metadata). */
public class Tips {
    private LocaleString title;
    private LocaleString content;
    private String triggerType;
    private String type;

    public void setTitle(LocaleString title) { this.title = title; }
    public void setContent(LocaleString content) { this.content = content; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }
    public void setType(String type) { this.type = type; }
}
