package kd.bos.entity;

/** Host stand-in: a message posted into an IFrame. */
public class IFrameMessage {
    private String type;
    private String origin;
    private Object content;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setOrigin(String origin) { this.origin = origin; }
    public Object getContent() { return content; }
    public void setContent(Object content) { this.content = content; }
}
