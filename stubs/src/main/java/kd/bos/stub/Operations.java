package kd.bos.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Host stand-in: runs an entity's operation on its data. The operation plug-ins that the entity's
 * layout names under "opPlugins" for the key run first (beginOperationTransaction) and may cancel;
 * then the generic operation does its store work: save, delete, enable/audit (enable = "1"),
 * disable/unaudit (enable = "0"); every other key (new, submit, import, donothing, refresh ...) is a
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
        BeginOperationTransactionArgs e = new BeginOperationTransactionArgs(opKey, objs);
        for (int i = 0; plugins != null && i < plugins.size() && !e.isCancel() && result.isSuccess(); i++) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(plugins.getString(i)).newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("operation plug-in " + plugins.getString(i), ex);
            }
            plugin.init(result, option == null ? OperateOption.create() : option);
            plugin.beginOperationTransaction(e);
        }
        if (e.isCancel()) {
            result.setMessage(e.getCancelMessage());
            result.addErrorInfo(new OperateErrorInfo(null, e.getCancelMessage()));
        }
        if (!result.isSuccess()) {
            return result;
        }
        for (DynamicObject obj : objs) {
            switch (opKey) {
                case "save":
                    Store.save(entity, obj);
                    break;
                case "delete":
                    Store.delete(entity, obj.getLong("id"));
                    break;
                case "enable":
                case "audit":
                case "disable":
                case "unaudit":
                    obj.set("enable", "enable".equals(opKey) || "audit".equals(opKey) ? "1" : "0");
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
