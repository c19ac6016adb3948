package kd.bos.form.events;

/** Host stand-in: sees a list's columns as they are built. */
public interface BeforeCreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
