package kd.bos.form.events;

/** Host stand-in: gives a list its filters before it queries. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
