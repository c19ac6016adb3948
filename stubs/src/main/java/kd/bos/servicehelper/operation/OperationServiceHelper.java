package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Operations;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's operation service: runs an entity's operation (see {@code kd.bos.stub.Operations}). */
public class OperationServiceHelper {
    /** Loads the pks that exist, then runs the operation on them. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return Operations.execute(opKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entity, objs, option);
    }
}
