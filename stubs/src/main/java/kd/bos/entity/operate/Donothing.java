package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Host stand-in: an operation that only raises the operation events. */
public class Donothing extends FormOperate {
}
