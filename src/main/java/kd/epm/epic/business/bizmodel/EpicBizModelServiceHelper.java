/*
 * Loads a business model record with its field entry rows and converts each row into a field bean,
 * so callers can list a model's fields or pick one by field number. One shared instance is reached
 * through get(). It keeps no state, so every lookup reloads the model from storage.
 */
package kd.epm.epic.business.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;

/**
 * 业务模型服务：字段来自 epic_bizmodel 的字段分录 fieldentry
 */
public class EpicBizModelServiceHelper {
    private static final EpicBizModelServiceHelper INSTANCE = new EpicBizModelServiceHelper();

    public static EpicBizModelServiceHelper get() {
        return INSTANCE;
    }

    /**
     * 业务模型，null 表示不存在
     */
    public DynamicObject getBizModel(long bizModelId) {
        // Selects only the header columns and the field entry columns that the bean conversion
        // reads; any entry column the bean starts using must also be added to this list.
        DynamicObject[] models = BusinessDataServiceHelper.load("epic_bizmodel", "id,number,name,fieldentry.fieldnumber,"
                + "fieldentry.fieldname,fieldentry.ismetric,fieldentry.datatype,fieldentry.dimension,fieldentry.views",
                new QFilter("id", "=", bizModelId).toArray());
        // If no record matches the id, the result is null rather than an exception.
        return models.length == 0 ? null : models[0];
    }

    public List<EpicBizModelFieldBean> getBizModelFieldList(long dataModelId) {
        List<EpicBizModelFieldBean> list = new ArrayList<>();
        // An id of 0 returns an empty list without querying, and a missing model also gives an
        // empty list, never null.
        DynamicObject model = dataModelId == 0L ? null : getBizModel(dataModelId);
        if (model == null) {
            return list;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("fieldentry")) {
            String views = row.getString("views");
            String dataType = row.getString("datatype");
            // A blank datatype defaults to TEXT. Otherwise the stored value is upper-cased and
            // must name an enum constant, so "decimal" becomes DECIMAL. Views are stored as
            // comma-separated ids, so "3, 7" becomes [3, 7] after trimming.
            list.add(new EpicBizModelFieldBean(row.getLong("id"), row.getString("fieldnumber"), row.getString("fieldname"),
                    row.getBoolean("ismetric"), StringUtils.isEmpty(dataType) ? EpicBizModelFieldBean.DataType.TEXT
                    : EpicBizModelFieldBean.DataType.valueOf(dataType.toUpperCase(Locale.ROOT)), row.getLong("dimension"),
                    StringUtils.isEmpty(views) ? new ArrayList<>() : Arrays.stream(views.split(","))
                            .map(v -> Long.valueOf(v.trim())).collect(Collectors.toList())));
        }
        return list;
    }

    public EpicBizModelFieldBean getBizModelField(long bizModelId, String fieldNumber) {
        // Reloads the whole field list on every call and returns the first field whose number
        // equals fieldNumber, or null if none does.
        return getBizModelFieldList(bizModelId).stream().filter(f -> f.getNumber().equals(fieldNumber)).findFirst().orElse(null);
    }
}
