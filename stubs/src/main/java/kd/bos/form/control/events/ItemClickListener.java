package kd.bos.form.control.events;

/** Host stand-in: listens for toolbar item clicks. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
