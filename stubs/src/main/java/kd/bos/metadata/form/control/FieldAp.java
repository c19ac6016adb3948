package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.StepperEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.form.ControlAp;

/** Host stand-in: runtime metadata of a field's edit; builds the edit control. */
public class FieldAp extends ControlAp<FieldAp> {
    private Field<?> field;
    private String mask;

    public void setField(Field<?> field) { this.field = field; }
    public void setMask(String mask) { this.mask = mask; }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit c = field instanceof StepperField ? new StepperEdit() : new FieldEdit();
        c.setKey(key);
        return c;
    }
}
