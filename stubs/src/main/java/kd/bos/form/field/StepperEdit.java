package kd.bos.form.field;

/** Host stand-in: the edit of a number field with a stepper. */
public class StepperEdit extends FieldEdit {
}
