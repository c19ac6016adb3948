package kd.epm.epbs.business.utils;

import kd.bos.form.IFormView;

/** Stand-in for the base library's expression text helper: inserts text at the end of a field. */
public class TextHelper {
    public static void insertExpression(IFormView view, String srcCtrlKey, String fieldKey, String text) {
        Object value = view.getModel().getValue(fieldKey);
        view.getModel().setValue(fieldKey, (value == null ? "" : value.toString()) + (text == null ? "" : text));
    }
}
