package kd.epm.emr.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/** Stand-in for the report app's report query service (epm/emr ReportQueryMsService): the report form with the given params. */
public class ReportQueryMsService {

    public static Object getOpenReportParameter(Object[] args) {
        Map<String, Object> params = new HashMap<>((Map<String, Object>) args[0]);
        Object formId = params.remove("formId");
        if (formId == null) {
            return null;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(String.valueOf(formId));
        fsp.setCustomParams(params);
        return fsp;
    }
}
