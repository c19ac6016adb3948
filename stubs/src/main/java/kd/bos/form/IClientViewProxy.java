package kd.bos.form;

/** Host stand-in: the client side of a view; actions are recorded on the view. */
public interface IClientViewProxy {
    void addAction(String action, Object param);
}
