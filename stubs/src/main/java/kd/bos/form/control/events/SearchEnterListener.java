package kd.bos.form.control.events;

/** Host stand-in: listens for enter in a search box. */
public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
