package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Host stand-in: deletes the selected rows of an entry (parameter "entryId"). */
public class DeleteEntry extends FormOperate {
}
