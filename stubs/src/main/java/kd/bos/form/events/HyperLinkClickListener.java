package kd.bos.form.events;

/** Host stand-in: listens for hyperlink clicks. */
public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
