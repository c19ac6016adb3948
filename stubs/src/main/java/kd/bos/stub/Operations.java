/*
 * Nothing is written to the store when a plug-in cancels, because the cancel check returns before
 * the store step. A plug-in class that cannot be loaded or created stops the whole call with an
 * IllegalStateException. Any object whose id is nonzero afterwards is reported as a success,
 * whatever the key, so "submit" on saved objects and "delete" both list their ids.
 */
package kd.bos.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Host stand-in: runs an entity's operation on its data. The operation plug-ins that the entity's
 * layout names under "opPlugins" for the key run first (beginOperationTransaction) and may cancel;
 * then the generic operation does its store work: save (stamping its "modifydate" fields), delete, enable/disable (enable = "1"/"0"),
 * audit/unaudit (status = "C"/"A"); every other key (new, submit, import, donothing, refresh ...) is a
 * gate that succeeds.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject layout = Layouts.form(entity);
        JSONObject opPlugins = layout == null ? null : layout.getJSONObject("opPlugins");
        JSONArray plugins = opPlugins == null ? null : opPlugins.getJSONArray(opKey);
        BeginOperationTransactionArgs e = new BeginOperationTransactionArgs(objs);
        for (int i = 0; plugins != null && i < plugins.size() && !e.isCancel(); i++) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(plugins.getString(i)).newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("operation plug-in " + plugins.getString(i), ex);
            }
            plugin.beginOperationTransaction(e);
        }
        if (e.isCancel()) {
            result.setMessage(e.getCancelMessage());
            result.addErrorInfo(new OperateErrorInfo(e.getCancelMessage()));
            return result;
        }
        for (DynamicObject obj : objs) {
            switch (opKey) {
                case "save":
                    for (DynamicProperty p : obj.getDataEntityType().getProperties().values()) {
                        if ("modifydate".equals(p.getType())) {
                            obj.set(p.getName(), new java.util.Date());
                        }
                    }
                    Store.save(entity, obj);
                    break;
                case "delete":
                    Store.delete(entity, obj.getLong("id"));
                    break;
                case "enable":
                case "disable":
                    obj.set("enable", "enable".equals(opKey) ? "1" : "0");
                    Store.save(entity, obj);
                    break;
                case "audit":
                case "unaudit":
                    obj.set("status", "audit".equals(opKey) ? "C" : "A");
                    Store.save(entity, obj);
                    break;
                default:
                    break;
            }
            if (obj.getLong("id") != 0L) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }
}
