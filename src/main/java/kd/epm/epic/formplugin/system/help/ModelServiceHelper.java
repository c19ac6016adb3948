/*
 * Reads enabled, visible model services from the epic_service entity. getModelList maps each
 * loaded row into a Service bean; getLlmList narrows to the LLM model type and flattens the beans
 * into plain maps, which EpicFieldTypeInitUtils caches and turns into dropdown items.
 */
package kd.epm.epic.formplugin.system.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epic.common.enums.ModelType;
import kd.epm.epic.formplugin.system.model.Service;

public class ModelServiceHelper {

    /**
     * Flattens LLM services into maps keyed number, name, modelurl, authtype and modelTags; the
     * prompt form reads modelTags from the cached list.
     */
    public static List<Map<String, Object>> getLlmList() {
        List<Service> serviceList = getModelList(ModelType.LLM.getValue());
        List<Map<String, Object>> result = new ArrayList<>(serviceList.size());
        Map<String, Object> map;
        for (Service service : serviceList) {
            // A fresh map per service keeps list entries from sharing state.
            map = new HashMap<>();
            map.put("number", service.getNumber());
            map.put("name", service.getName());
            map.put("modelurl", service.getModelUrl());
            map.put("authtype", service.getAuthType());
            map.put("modelTags", service.getModelTags());
            result.add(map);
        }
        return result;
    }

    public static List<Service> getModelList(String modelType) {
        // All three conditions must hold: enable and isvisible compare against the string "1", and
        // modeltype against the given code.
        QFilter[] filters = {
                new QFilter("enable", "in", "1"),
                new QFilter("modeltype", "=", modelType),
                new QFilter("isvisible", "=", "1")
        };

        // ID, 编号, 名称, 模型类型, 端点地址, 认证类型, 模型标签
        String properties = String.format("%s,%s,%s,%s,%s,%s,%s", "id", "number", "name", "modeltype", "modelurl", "authtype", "modeltags");
        // Only the seven listed properties are loaded, so any field read below must also appear in
        // that string.
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load("epic_service", properties, filters);

        List<Service> services = new ArrayList<>(dynamicObjectArray.length);
        Service service;
        for (DynamicObject obj : dynamicObjectArray) {
            service = new Service();
            service.setId(obj.getLong("id"));
            service.setNumber(obj.getString("number"));
            service.setName(obj.getString("name"));
            service.setModelType(obj.getString("modeltype"));
            service.setModelUrl(obj.getString("modelurl"));
            service.setAuthType(obj.getString("authtype"));
            service.setModelTags(obj.getString("modeltags"));
            services.add(service);
        }

        return services;
    }

}
