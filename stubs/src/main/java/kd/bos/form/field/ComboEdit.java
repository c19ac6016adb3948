package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the edit of a combo field; keeps the items set at run time. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
}
