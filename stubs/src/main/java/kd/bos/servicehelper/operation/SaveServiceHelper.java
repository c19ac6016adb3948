package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/** Stand-in for the host's direct save into the in-memory store (no operation, no plug-ins). */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        for (Object obj : objs) {
            Store.save(type.getName(), (DynamicObject) obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
