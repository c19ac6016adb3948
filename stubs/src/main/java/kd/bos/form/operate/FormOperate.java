package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: an operation of a form (the source of before/afterDoOperation). The view runs it:
 * a bill's or list's entity operation goes to the store; the subclasses do the form's own work.
 */
public class FormOperate {
    private String operateKey;
    private String entityId;
    private final Map<String, Object> parameter = new HashMap<>();

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setView(IFormView view) { }
    public void setOption(OperateOption option) { }
    public Map<String, Object> getParameter() { return parameter; }
}
