package kd.bos.metadata.form;

/** Host stand-in: a control's style (runtime metadata). */
public class Style {
    private Padding padding;

    public void setPadding(Padding padding) { this.padding = padding; }
}
