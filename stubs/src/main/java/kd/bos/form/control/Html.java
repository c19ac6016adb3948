package kd.bos.form.control;

/** Host stand-in: an html control; keeps its content. */
public class Html extends Control {
    private String content;

    public String getConent() { return content; }
    public void setConent(String content) { this.content = content; }
}
