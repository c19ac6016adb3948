package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Layouts;
import kd.bos.stub.Queries;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's data loading over the in-memory store. Loaded objects are whole copies,
 * so every selected field (and a dotted path such as {@code model.id}) reads as on the host.
 */
public class BusinessDataServiceHelper {
    /** A new object of the entity, with its layout's defaults. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Layouts.entityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Queries.find(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type.getName());
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.get(entity, Long.parseLong(pk.toString().trim()));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }
}
