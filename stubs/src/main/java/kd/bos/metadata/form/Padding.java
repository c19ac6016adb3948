package kd.bos.metadata.form;

/** Host stand-in: a control's padding (runtime metadata). */
public class Padding {
    private String top;

    public void setTop(String top) { this.top = top; }
}
