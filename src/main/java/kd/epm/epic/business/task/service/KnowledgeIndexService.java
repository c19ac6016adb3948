/*
 * Shared HTTP client for the agent's knowledge index at <agent url>/api/knowledge/<index>. upsert
 * and delete POST a JSON body with the single key "add" or "delete", and list sends a GET and
 * parses the "data" member. All three go through request. request reads the configured URL on
 * every call and throws KDBizException when no URL is set, when the call or JSON parsing fails, or
 * when the reply's status field is not 200.
 */
package kd.epm.epic.business.task.service;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.util.HttpUtils;

/**
 * 知识库索引客户端：向智能体服务的知识索引新增/替换、删除或列出文档
 */
public class KnowledgeIndexService {

    private static final KnowledgeIndexService INSTANCE = new KnowledgeIndexService();

    public static KnowledgeIndexService get() {
        return INSTANCE;
    }

    /**
     * 按 id 新增或替换文档，每个文档须含 "id"
     */
    public void upsert(String index, List<Map<String, Object>> docs) {
        post(index, Collections.singletonMap("add", docs));
    }

    public void delete(String index, Collection<String> ids) {
        post(index, Collections.singletonMap("delete", ids));
    }

    /**
     * 索引中的全部文档
     */
    public List<Map<String, Object>> list(String index) {
        // The reply's "data" is parsed as an array of objects, each becoming a field map.
        return JSON.parseObject(request("GET", index, null).getString("data"), new TypeReference<List<Map<String, Object>>>() {
        });
    }

    private void post(String index, Map<String, Object> body) {
        request("POST", index, JSON.toJSONString(body));
    }

    private JSONObject request(String method, String index, String body) {
        // The URL is read from the parameter settings on every call, so a change applies to the
        // next request.
        String url = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.AGENT_URL.getNumber());
        if (url == null || url.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置智能体服务地址。", "KnowledgeIndexService_1", "epm-epic-business"));
        }
        url = url.trim().replaceAll("/+$", "") + "/api/knowledge/" + index;
        JSONObject response;
        try {
            // Any exception, including a reply body that is not JSON, is reported as a connection
            // failure.
            response = JSON.parseObject(HttpUtils.execute(method, url, body));
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("连接智能体服务失败：%s", "KnowledgeIndexService_2", "epm-epic-business"), e.getMessage()));
        }
        // status is a field in the reply body, not the HTTP code; an empty reply parses to null
        // and gives an empty message.
        if (response == null || response.getIntValue("status") != 200) {
            throw new KDBizException(String.format(ResManager.loadKDString("知识库同步失败：%s", "KnowledgeIndexService_3", "epm-epic-business"),
                    response == null ? "" : response.getString("message")));
        }
        return response;
    }
}
