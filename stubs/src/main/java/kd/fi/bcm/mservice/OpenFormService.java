package kd.fi.bcm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/** Stand-in for the consolidation app's open-form service (fi/bcm OpenFormService): only its own bcm_ forms are found. */
public class OpenFormService {

    public static Object getFormShowParameter(Object[] args) {
        Map<String, Object> params = new HashMap<>((Map<String, Object>) args[0]);
        Object formId = params.remove("formId");
        if (formId == null || !String.valueOf(formId).startsWith("bcm_")) {
            return null;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(String.valueOf(formId));
        fsp.setCustomParams(params);
        return fsp;
    }
}
