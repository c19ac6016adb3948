package kd.bos.form;

/** Host stand-in: the buttons of a confirm. */
public enum MessageBoxOptions {
    OK, YesNo
}
