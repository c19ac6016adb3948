package kd.bos.form.operate;

/** Host stand-in: the "new" operation (a list opens its bill form to add). */
public class New extends FormOperate {
}
