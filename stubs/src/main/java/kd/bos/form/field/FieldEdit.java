package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Host stand-in: the edit of a field (its key is the field name). */
public class FieldEdit extends Control {
}
