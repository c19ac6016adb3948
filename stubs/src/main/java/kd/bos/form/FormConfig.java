package kd.bos.form;

/** Host stand-in: a form's metadata settings (its id and caption from the layout). */
public class FormConfig {
    private String formId;
    private String caption;

    public FormConfig(String formId, String caption) {
        this.formId = formId;
        this.caption = caption;
    }

    public String getFormId() { return formId; }
    public String getCaption() { return caption; }
}
