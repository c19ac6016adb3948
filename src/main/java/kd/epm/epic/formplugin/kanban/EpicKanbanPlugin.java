/*
 * Hosts the kanban.html page in an iframe and acts as its back end: customEvent reads the msgType
 * from the page's request and does the work, and postMessage sends the reply back. The kanban
 * cases call KanbanHelper and wrap results in KanbanApiResponse. The SSE address and access-token
 * cases reply with plain objects. The "refresh" click and the kanban.list request share
 * kanbanList, so both send the same list reply. Requests with empty args, no content or no msgType
 * are logged and get no reply.
 */
package kd.epm.epic.formplugin.kanban;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epic.business.diagnosis.helper.WorkflowDialogueHelper;
import kd.epm.epic.business.kanban.KanbanApiResponse;
import kd.epm.epic.business.kanban.KanbanHelper;
import kd.epm.epic.business.kanban.KanbanItemDTO;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;
import kd.epm.epic.formplugin.diagnosis.dialog.EpicHubFormPlugin;

/**
 * 看板页面
 * <p>
 * All data for the page flows through customEvent requests from the embedded kanban.html and
 * postMessage replies carrying the same msgType.
 */
public class EpicKanbanPlugin extends AbstractBaseFormPlugin {

    private static final Log log = LogFactory.getLog(EpicKanbanPlugin.class);

    /**
     * Key of the iframe control; initialize sets its src and postMessage sends every reply through
     * it.
     */
    private static final String IFRAMEAP = "iframeap";
    // html放到kingdee\epbs\epic-analysis-agent\kanban.html
    private static final String URL = "kingdee\\epbs\\epic-analysis-agent\\kanban.html";

    /**
     * Message type for the SSE address request; the reply goes out under this same type.
     */
    private static final String SSEURL = "sseurl";
    private static final String ACCESSTOKEN = "getaccesstoken";

    /**
     * The kanban message types double as reply types, so the page can match each reply to its
     * request by type.
     */
    private static final String KANBAN_LIST = "kanban.list";
    private static final String KANBAN_DETAIL = "kanban.detail";        // 获取看板详情
    public static final String KANBAN_CREATE = "kanban.create";         // 创建看板
    public static final String KANBAN_UPDATE = "kanban.update";         // 更新看板
    private static final String KANBAN_DELETE = "kanban.delete";
    private static final String KANBAN_SET_DEFAULT = "kanban.setdefault"; // 设为默认

    /**
     * 获取域名
     */
    private static String getDomain() {
        return UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The iframe's page is set here, once per form initialization, before any message can be
        // exchanged.
        IFrame iframe = getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "refresh" is the only control this plugin adds a click listener for, so click below
        // treats every click as a refresh.
        this.addClickListeners("refresh");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Pushes a fresh list under the kanban.list type even though the page did not ask, so the
        // page gets the same message as for its own list request.
        this.kanbanList(KANBAN_LIST);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // No reply is posted on this path or on the two checks below, so the page receives nothing
        // for a malformed request.
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }
        // The args are JSON whose "content" key holds an object; the LinkedHashMap keeps the key
        // order of that JSON.
        Map<String, Object> argMap = (Map<String, Object>) SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());
        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        Map<String, Object> contentMap = (Map<String, Object>) content;

        String msgType = (String) contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        switch (msgType) {
        case SSEURL: {
            // The reply carries the SSE endpoint as "address" and the tenant's domain URL as
            // "baseaddress".
            String sseUrl = EpicHubFormPlugin.getSseUrl();
            Map<String, String> sseInfo = new HashMap<>(1);
            sseInfo.put("address", sseUrl);
            sseInfo.put("baseaddress", getDomain());
            this.postMessage(sseInfo, msgType);
            break;
        }
        case ACCESSTOKEN: {
            // The token DTO is posted as is, not wrapped in KanbanApiResponse like the kanban
            // replies.
            AccessTokenDTO sseAccessToken = WorkflowDialogueHelper.getSSEAccessToken();
            this.postMessage(sseAccessToken, msgType);
            break;
        }
        case KANBAN_LIST: {
            this.kanbanList(msgType);
            break;
        }

        case KANBAN_DETAIL: {
            try {
                // A missing id becomes the string "null", so parseLong throws and the catch below
                // sends the "load detail failed" reply. A null detail means no kanban has that id.
                long detailId = Long.parseLong(String.valueOf(contentMap.get("id")));
                KanbanItemDTO detail = KanbanHelper.getKanbanDetail(detailId);
                if (detail != null) {
                    this.postMessage(KanbanApiResponse.succeed(detail), msgType);
                } else {
                    this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("看板不存在", "EpicKanbanPlugin_1", "epm-epic-formplugin")), msgType);
                }
            } catch (Exception ex) {
                log.error("kanban.detail failed", ex);
                this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("获取看板详情失败", "EpicKanbanPlugin_2", "epm-epic-formplugin")), msgType);
            }
            break;
        }

        case KANBAN_CREATE: {
            try {
                // The whole content map, msgType included, is serialized again and parsed as the
                // DTO for the new kanban.
                KanbanItemDTO createInput = JSONUtils.parse(JSONUtils.toJson(contentMap), KanbanItemDTO.class);
                KanbanItemDTO created = KanbanHelper.createKanban(createInput);
                this.postMessage(KanbanApiResponse.succeed(created), msgType);
            } catch (Exception ex) {
                log.error("kanban.create failed", ex);
                this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("创建看板失败", "EpicKanbanPlugin_3", "epm-epic-formplugin")), msgType);
            }
            break;
        }

        case KANBAN_UPDATE: {
            try {
                // The id is read on its own and passed next to the DTO parsed from the same map. A
                // null result from the helper is reported as "kanban does not exist".
                long updateId = Long.parseLong(String.valueOf(contentMap.get("id")));
                KanbanItemDTO updateInput = JSONUtils.parse(JSONUtils.toJson(contentMap), KanbanItemDTO.class);
                KanbanItemDTO updated = KanbanHelper.updateKanban(updateId, updateInput);
                if (updated != null) {
                    this.postMessage(KanbanApiResponse.succeed(updated), msgType);
                } else {
                    this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("看板不存在", "EpicKanbanPlugin_1", "epm-epic-formplugin")), msgType);
                }
            } catch (Exception ex) {
                log.error("kanban.update failed", ex);
                this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("更新看板失败", "EpicKanbanPlugin_4", "epm-epic-formplugin")), msgType);
            }
            break;
        }

        case KANBAN_DELETE: {
            try {
                long deleteId = Long.parseLong(String.valueOf(contentMap.get("id")));
                // A false result gets the "does not exist" message. Success replies with the map
                // {"success": true} instead of an item.
                boolean deleted = KanbanHelper.deleteKanban(deleteId);
                if (deleted) {
                    Map<String, Object> deleteResult = new HashMap<>(1);
                    deleteResult.put("success", true);
                    this.postMessage(KanbanApiResponse.succeed(deleteResult), msgType);
                } else {
                    this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("看板不存在", "EpicKanbanPlugin_1", "epm-epic-formplugin")), msgType);
                }
            } catch (Exception ex) {
                log.error("kanban.delete failed", ex);
                this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("删除看板失败", "EpicKanbanPlugin_5", "epm-epic-formplugin")), msgType);
            }
            break;
        }

        case KANBAN_SET_DEFAULT: {
            try {
                long setDefaultId = Long.parseLong(String.valueOf(contentMap.get("id")));
                // Same reply shape as delete: true gives {"success": true}, false gives "does not
                // exist", and an exception gives the "set default failed" message.
                boolean setResult = KanbanHelper.setDefaultKanban(setDefaultId);
                if (setResult) {
                    Map<String, Object> defaultResult = new HashMap<>(1);
                    defaultResult.put("success", true);
                    this.postMessage(KanbanApiResponse.succeed(defaultResult), msgType);
                } else {
                    this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("看板不存在", "EpicKanbanPlugin_1", "epm-epic-formplugin")), msgType);
                }
            } catch (Exception ex) {
                log.error("kanban.setdefault failed", ex);
                this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("设为默认失败", "EpicKanbanPlugin_6", "epm-epic-formplugin")), msgType);
            }
            break;
        }

        default: {
            // Any other msgType still gets a reply under its own type, carrying an empty list.
            this.postMessage(Collections.emptyList(), msgType);
        }
        }
    }

    /**
     * 获取看板列表
     */
    private void kanbanList(String msgType) {
        try {
            List<KanbanItemDTO> kanbanList = KanbanHelper.listKanbans();
            // Only the exact value "1" for the showDefault form parameter has an effect. Each
            // item's open flag then copies its default flag; for example defaults [false, true]
            // give open [false, true].
            String showDefault = this.getView().getFormShowParameter().getCustomParam("showDefault");
            if ("1".equals(showDefault)) {
                kanbanList.forEach(x -> x.setOpen(x.getIsDefault()));
            }
            this.postMessage(KanbanApiResponse.succeed(kanbanList), msgType);
        } catch (Exception ex) {
            // Any exception, from listing or from reading the form parameter, becomes a failed
            // response with the list error message under the caller's msgType.
            log.error("kanban.list failed", ex);
            this.postMessage(KanbanApiResponse.failed(ResManager.loadKDString("获取看板列表失败", "EpicKanbanPlugin_7", "epm-epic-formplugin")), msgType);
        }
    }

    /**
     * 向iframe发送消息
     */
    public void postMessage(Object content, String msgType) {
        IFrame iframe = getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        // Origin "*" does not limit the target origin of the message.
        message.setOrigin("*");
        message.setContent(content);
        iframe.postMessage(message);
    }

}
