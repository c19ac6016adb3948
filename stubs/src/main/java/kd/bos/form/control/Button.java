package kd.bos.form.control;

/** Host stand-in: a button; a click fires the click listeners (with the button as source). */
public class Button extends Control {
}
