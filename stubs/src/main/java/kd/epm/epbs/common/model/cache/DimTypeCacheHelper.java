package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Layouts;
import kd.bos.stub.Store;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/** Stand-in for the base library's dimension type cache: reads the type rows epic_dimension.dimtype refers to. */
public class DimTypeCacheHelper {
    private static final DimTypeCacheHelper INSTANCE = new DimTypeCacheHelper();

    public static DimTypeCacheHelper get() {
        return INSTANCE;
    }

    /** The dimension type of the row with the id (number, "showview" defaulting to true), or null. */
    public DimTypeBean getDimTypeById(long id) {
        DynamicProperty p = Layouts.entityType("epic_dimension").getProperty("dimtype");
        DynamicObject row = p == null ? null : Store.get(p.getRefEntity(), id);
        if (row == null) {
            return null;
        }
        Object showView = row.get("showview");
        return new DimTypeBean(row.getString("number"),
                showView == null || Boolean.parseBoolean(showView.toString()) || "1".equals(showView));
    }
}
