/*
 * Queries dimension records with a filter supplied by the caller. Each record becomes an
 * EpicDimension holding its id and the type value resolved through the cached dimension type
 * lookup.
 */
package kd.epm.epic.business.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epic.business.dimension.bean.EpicDimension;

/**
 * 维度服务
 */
public class EpicDimensionServiceHelper {
    private static final EpicDimensionServiceHelper INSTANCE = new EpicDimensionServiceHelper();

    public static EpicDimensionServiceHelper get() {
        return INSTANCE;
    }

    public List<EpicDimension> find(QFilter filter) {
        List<EpicDimension> list = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("epic_dimension", "id,dimtype", filter.toArray())) {
            // The type is looked up in the cache for each row instead of being joined in the
            // query.
            DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById(o.getLong("dimtype"));
            list.add(new EpicDimension(o.getLong("id"),
                    dimType == null || dimType.getDimTypeEnum() == null ? null : dimType.getDimTypeEnum().getValue()));
        }
        return list;
    }
}
