package kd.bos.form;

/** Host stand-in: form metadata. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig();
    }
}
