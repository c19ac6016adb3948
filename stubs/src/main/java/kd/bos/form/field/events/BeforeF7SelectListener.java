package kd.bos.form.field.events;

/** Host stand-in: sees an F7 before its list is shown. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
