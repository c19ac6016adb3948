/*
 * Builds dropdown options for variable types and for LLM services. createLlmComboItem fetches
 * services through ModelServiceHelper, writes them into a tenant-scoped app cache via updateCache,
 * then labels each one by whether its instance is configured. getServicesCache reads that cached
 * JSON list back, so it only sees data once updateCache has stored a non-empty list.
 */
package kd.epm.epic.formplugin.system.help;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.epm.epic.common.enums.EpicErrorCode;
import kd.epm.epic.formplugin.system.model.VarFieldType;

import org.apache.commons.lang3.ObjectUtils;

public class EpicFieldTypeInitUtils {

    public static List<ComboItem> createVarTypeComboItem() {
        return createVarTypeComboItem(VarFieldType.values());
    }

    /**
     * Prompt output offers a single choice: String.
     */
    public static List<ComboItem> createVarTypeComboItemForPromptOutput() {
        return createVarTypeComboItem(new VarFieldType[]{VarFieldType.STRING});
    }

    public static List<ComboItem> createVarTypeComboItem(VarFieldType[] types) {
        // A null or empty array is an initialisation error and throws KDBizException with
        // VAR_FIELD_TYPE_INIT_ERROR instead of returning an empty list.
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            for (FieldType type : types) {
                ComboItem comboItem = new ComboItem();
                // Caption comes from getName and the stored value from getType, e.g.
                // "Array<String>" for both with ARRAY_STRING.
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        } else {
            ErrorCode errorCode = new ErrorCode(EpicErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getCode(), EpicErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

    public static List<Map> getServicesCache() {
        String servicesKey = "serivceList";
        // The cache name combines tenant id and tenant code, so each tenant reads its own service
        // list; updateCache must build the same name and key.
        IAppCache cache = AppCache.get("epic-" + RequestContext.get().getTenantId() + "_" + RequestContext.get().getTenantCode());
        return JSON.parseArray(cache.get(servicesKey,String.class),Map.class);
    }

    /**
     * 展示模型列表
     */
    public static List<ComboItem> createLlmComboItem(String type, String id, boolean onlyActive) {

        List<Map<String, Object>> serviceList = ModelServiceHelper.getLlmList();
        updateCache(serviceList);
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue((String) service.get("number"));
            // A service counts as configured only when both modelurl and authtype are non-empty;
            // e.g. one with a URL but no authtype is labelled not configured.
            if (ObjectUtils.isNotEmpty(service.get("modelurl")) && ObjectUtils.isNotEmpty(service.get("authtype"))) {
                String instanceMsg = ResManager.loadKDString("（实例已配置）", "EpicFieldTypeInitUtils_1", "epm-epic-formplugin") + "";
                // Any language tag other than "zh-CN" replaces the loaded resource text with a
                // fixed English suffix.
                if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")){
                    instanceMsg = "(instance configured)";
                }
                comboItem.setCaption(new LocaleString(service.get("name") + instanceMsg));
                list.add(comboItem);
            } else {
                // With onlyActive true, unconfigured services are left out, so the list can be
                // shorter than serviceList.
                if (!onlyActive) {
                    String instanceMsg = ResManager.loadKDString("（实例未配置）", "EpicFieldTypeInitUtils_2", "epm-epic-formplugin") + "";
                    if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")){
                        instanceMsg ="(instance not configured)";
                    }
                    comboItem.setCaption(new LocaleString(service.get("name") + instanceMsg));
                    list.add(comboItem);
                }
            }
        }
        return list;
    }

    public static void updateCache(List<Map<String, Object>> serviceList){
        String servicesKey = "serivceList";
        IAppCache cache = AppCache.get("epic-" + RequestContext.get().getTenantId() + "_" + RequestContext.get().getTenantCode());
        // A null or empty list leaves the cache untouched, so the previously stored list stays
        // readable.
        if(serviceList!=null && !serviceList.isEmpty()){
            cache.put(servicesKey, JSON.toJSONString(serviceList));
        }
    }
}
