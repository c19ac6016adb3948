package kd.epm.epbs.business.paramsetting;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Layouts;
import kd.bos.stub.Store;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Stand-in for the base library's app parameters: per app and parameter group (the app parameter
 * form), a JSON map of values kept in the store entity {@code epbs_appparam}.
 */
public class EpicParamEnumHelper {
    static final String ENTITY = "epbs_appparam";

    /** The value of a parameter of this app (epic), or null when it was never saved. */
    public static String getValue(String group, String param) {
        Object value = getValues(AppTypeEnum.EPIC.getId(), group).get(param);
        return value == null ? null : value.toString();
    }

    /** The saved values of the app's parameter group. */
    public static JSONObject getValues(String appId, String group) {
        DynamicObject row = find(appId, group);
        return row == null ? new JSONObject() : JSON.parseObject(row.getString("params"));
    }

    /** Saves the values of the app's parameter group over the old ones. */
    public static void saveValues(String appId, String group, Map<String, Object> values) {
        DynamicObject row = find(appId, group);
        if (row == null) {
            row = new DynamicObject(Layouts.entityType(ENTITY));
            row.set("appid", appId);
            row.set("group", group);
        }
        row.set("params", JSON.toJSONString(values));
        Store.save(ENTITY, row);
    }

    private static DynamicObject find(String appId, String group) {
        for (DynamicObject row : Store.all(ENTITY)) {
            if (appId.equals(row.getString("appid")) && group.equals(row.getString("group"))) {
                return row;
            }
        }
        return null;
    }
}
