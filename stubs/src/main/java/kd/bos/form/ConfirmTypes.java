package kd.bos.form;

/** Host stand-in: the kind of a confirm. */
public enum ConfirmTypes {
    Default, Delete, Save
}
