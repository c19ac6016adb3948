package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Host stand-in: the "save" operation of a bill. */
public class Save extends FormOperate {
}
