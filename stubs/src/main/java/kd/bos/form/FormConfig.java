package kd.bos.form;

/** Host stand-in: a form's metadata settings (the plug-ins only pass them on). */
public class FormConfig {
}
