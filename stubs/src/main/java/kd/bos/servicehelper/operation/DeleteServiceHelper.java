package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Queries;
import kd.bos.stub.Store;

/** Stand-in for the host's direct delete from the in-memory store (no operation, no plug-ins). */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : Queries.find(entity, filters, null)) {
            n += Store.delete(entity, obj.getLong("id")) ? 1 : 0;
        }
        return n;
    }
}
