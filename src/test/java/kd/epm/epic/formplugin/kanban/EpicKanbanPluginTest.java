/*
 * Tests the kanban page plugin through its iframe. A test raises a "message" custom event whose
 * content carries a msgType and other fields; the plugin answers by posting a message back to the
 * same iframe. The helpers build that JSON and read the content of the last posted message. The
 * tests cover the SSE address, access tokens, the list, detail, create, update, delete and
 * set-default messages, unknown types, and refresh.
 */
package kd.epm.epic.formplugin.kanban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.business.kanban.KanbanApiResponse;
import kd.epm.epic.business.kanban.KanbanItemDTO;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;

class EpicKanbanPluginTest {
    private BaseView view;

    @BeforeEach
    void open() {
        Host.reset();
        view = Host.open("epic_kanbanpage");
    }

    /** Sends a message from the page and returns the content of the answer. */
    private Object send(String content) {
        // The page's payload sits under "content"; the fields are spliced in as raw JSON text.
        view.customEvent("iframeap", "message", "{\"content\":{" + content + "}}");
        List<IFrameMessage> messages = view.<IFrame>getControl("iframeap").getMessages();
        // The reply is taken to be the newest posted message.
        return messages.get(messages.size() - 1).getContent();
    }

    private KanbanApiResponse call(String msgType, String more) {
        // "more" must start with a comma, since it is appended after the msgType pair; pass "" for
        // no extra fields.
        return (KanbanApiResponse) send("\"msgType\":\"" + msgType + "\"" + more);
    }

    private String create(String name) {
        // The kanban content is the JSON text "{}"; the new kanban's id comes back as a string.
        return ((KanbanItemDTO) call("kanban.create", ",\"name\":\"" + name + "\",\"content\":\"{}\"").getData()).getId();
    }

    @Test
    void pageLoadsAndAnswersSseUrlAndToken() {
        assertTrue(view.<IFrame>getControl("iframeap").getSrc().endsWith("kanban.html"));
        assertTrue(String.valueOf(((java.util.Map<?, ?>) send("\"msgType\":\"sseurl\"")).get("address")).endsWith("/kapi/v2/sse/servlet_chat"));
        AccessTokenDTO token = (AccessTokenDTO) send("\"msgType\":\"getaccesstoken\"");
        // Tokens are 32 characters long. Each is cached under "token_" plus the token in the
        // "epm-epic-sse" app cache, as "userId:expireTime".
        assertEquals(32, token.getAccessToken().length());
        assertTrue(token.getExpireTime() > System.currentTimeMillis());
        assertEquals(RequestContext.get().getCurrUserId() + ":" + token.getExpireTime(),
                kd.bos.entity.cache.AppCache.get("epm-epic-sse").get("token_" + token.getAccessToken(), String.class));
    }

    @Test
    void listPutsDefaultFirstAndOpensItWithShowDefault() {
        create("a");
        String b = create("b");
        call("kanban.setdefault", ",\"id\":\"" + b + "\"");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_kanbanpage");
        p.setCustomParam("showDefault", "1");
        // Reopening with showDefault "1" makes the list put the default kanban b first and mark
        // only it as open.
        view = Host.open(p);
        List<?> list = (List<?>) call("kanban.list", "").getData();
        KanbanItemDTO first = (KanbanItemDTO) list.get(0);
        assertEquals("b", first.getName());
        assertTrue(first.isOpen());
        assertFalse(((KanbanItemDTO) list.get(1)).isOpen());
    }

    @Test
    void detailFindsOwnKanbanOrTellsItIsMissing() {
        String id = create("a");
        assertEquals("a", ((KanbanItemDTO) call("kanban.detail", ",\"id\":\"" + id + "\"").getData()).getName());
        // An unknown id reports the kanban as missing, while a request with no id fails with a
        // different message.
        assertEquals("看板不存在", call("kanban.detail", ",\"id\":\"1\"").getMessage());
        assertEquals("获取看板详情失败", call("kanban.detail", "").getMessage());
        // Kanbans are looked up per user, so another user id gets the same "missing" answer as an
        // unknown id.
        RequestContext.get().setCurrUserId(RequestContext.get().getCurrUserId() + 1);
        assertEquals("看板不存在", call("kanban.detail", ",\"id\":\"" + id + "\"").getMessage());
    }

    @Test
    void createUpdateDeleteAndSetDefaultChangeTheStore() {
        String id = create("a");
        assertEquals("a", Store.get("epic_kanban", Long.parseLong(id)).getString("name"));
        call("kanban.update", ",\"id\":\"" + id + "\",\"name\":\"a2\"");
        assertEquals("a2", Store.get("epic_kanban", Long.parseLong(id)).getString("name"));
        assertTrue(call("kanban.setdefault", ",\"id\":\"" + id + "\"").isSuccess());
        assertTrue(Store.get("epic_kanban", Long.parseLong(id)).getBoolean("isdefault"));
        assertTrue(call("kanban.delete", ",\"id\":\"" + id + "\"").isSuccess());
        assertNull(Store.get("epic_kanban", Long.parseLong(id)));
        // A second delete of the same id finds nothing and reports it as missing.
        assertEquals("看板不存在", call("kanban.delete", ",\"id\":\"" + id + "\"").getMessage());
    }

    @Test
    void unknownTypeAnswersEmptyListAndRefreshPushesList() {
        // An unrecognised msgType is answered with an empty list.
        assertEquals(Collections.emptyList(), send("\"msgType\":\"other\""));
        create("a");
        // Refresh pushes a kanban.list message unprompted, holding the one kanban created.
        view.click("refresh");
        List<IFrameMessage> messages = view.<IFrame>getControl("iframeap").getMessages();
        assertEquals("kanban.list", messages.get(messages.size() - 1).getType());
        assertEquals(1, ((List<?>) ((KanbanApiResponse) messages.get(messages.size() - 1).getContent()).getData()).size());
    }
}
