package kd.bos.form;

/** Host stand-in: the user's answer to a confirm. */
public enum MessageBoxResult {
    Yes, No, OK
}
