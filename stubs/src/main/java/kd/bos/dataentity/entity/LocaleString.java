package kd.bos.dataentity.entity;

/** Stand-in for the host's multi-language text: one language here. */
public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() { return value; }

    @Override
    public String toString() { return value; }
}
