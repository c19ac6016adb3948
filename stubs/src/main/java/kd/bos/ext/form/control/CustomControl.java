package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** Host stand-in: a custom (client-drawn) control; keeps the data sent to it. */
public class CustomControl extends Control {
    private Object data;

    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
