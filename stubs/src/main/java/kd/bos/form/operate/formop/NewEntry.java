package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Host stand-in: adds a row to an entry (the entity id is the entry). */
public class NewEntry extends FormOperate {
}
