package kd.bos.form.control;

/** Host stand-in: a label; keeps its text. */
public class Label extends Control {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
