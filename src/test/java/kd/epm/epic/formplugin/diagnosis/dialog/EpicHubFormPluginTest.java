/*
 * Drives the epic_hub_sider form through its iframe. Each test sends a JSON message carrying a
 * msgType to iframeap through customEvent, then reads the reply as the iframe's newest
 * IFrameMessage. The message types covered are access token, SSE URL, user info, chat history
 * paging, search and deletion, agent assistants, open_form, kanban create and update, the privacy
 * check, sign and agreement, and unknown types. chat seeds epic_chat_history records with two
 * messages each, and a fresh sider is opened for the current user before each test.
 */
package kd.epm.epic.formplugin.diagnosis.dialog;

import static kd.epm.epic.formplugin.flow.FlowCanvasEditPluginTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.entity.IFrameMessage;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.business.assistant.IAgentAssistant;
import kd.epm.epic.business.kanban.KanbanApiResponse;
import kd.epm.epic.business.kanban.KanbanItemDTO;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;
import kd.epm.epic.formplugin.util.EpicFormPluginUtil;

class EpicHubFormPluginTest {
    private BaseView hub;
    private long user;

    @BeforeEach
    void open() {
        Host.reset();
        // Chats and permission revokes below are keyed to this current request user.
        user = RequestContext.get().getCurrUserId();
        hub = Host.open("epic_hub_sider");
    }

    private List<IFrameMessage> messages() {
        return hub.<IFrame>getControl("iframeap").getMessages();
    }

    /** Sends an H5 message and returns the content of the reply of its type (null when none). */
    @SuppressWarnings("unchecked")
    private <T> T send(String content) {
        // A reply is detected by message count. If nothing new was posted the result is null.
        // Otherwise the newest content is cast unchecked to the caller's T, so a wrong T fails
        // only where the caller uses the value.
        int before = messages().size();
        // content is spliced in as raw JSON, so callers pass an object literal such as
        // {"msgType":"sseurl"}.
        hub.customEvent("iframeap", "", "{\"content\":" + content + "}");
        return messages().size() == before ? null : (T) messages().get(messages().size() - 1).getContent();
    }

    private static void chat(String number, String name, long creator, long time) {
        DynamicObject o = save("epic_chat_history", "number", number, "name", name, "creator", creator, "modifytime", new Date(time));
        // The loop runs i = 2 and then 1, adding c2 before c1 with createtime time+2 and time+1.
        // The chatlist test expects c1 first, so messages come back in time order, not insertion
        // order.
        for (int i = 2; i > 0; i--) {
            DynamicObject msg = o.getDynamicObjectCollection("messages").addNew();
            msg.set("content", "c" + i);
            msg.set("createtime", new Date(time + i));
        }
        // Saved a second time because the entries are added after the helper has already saved the
        // header.
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Test
    void openShowsThePageAndHidesTheLabel() {
        // The iframe points at default.html, and labelap is hidden on open.
        assertTrue(hub.<IFrame>getControl("iframeap").getSrc().endsWith("default.html"));
        assertFalse(hub.isVisible("labelap"));
    }

    @Test
    void openButtonOpensTheRuleFormInTheAppAndShowsTheSlidePanel() {
        hub.click("open");
        BaseView home = hub.lastShownForm();
        // The rule list opens inside an app home page whose id is cm followed by the sider's page
        // id.
        assertEquals("cm" + hub.getPageId(), home.getPageId());
        assertEquals("bcm_bizrulelist", home.lastShownParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, home.lastShownParameter().getOpenStyle().getShowType());
        // The client actions must come in this order: set the slide form id, then show the slide
        // panel. closeSlideBill then adds a third action carrying show false.
        assertEquals("setSlideBillFormId", hub.clientActions().get(0)[0]);
        assertEquals("showSlideBill", hub.clientActions().get(1)[0]);
        EpicFormPluginUtil.closeSlideBill(hub, "epic_hub_sider");
        assertEquals(false, ((Map<?, ?>) hub.clientActions().get(2)[1]).get("show"));
    }

    @Test
    void accessTokenOnlyWithPermission() {
        // With permission on epic_hub_sider a token is returned. After the revoke, no reply is
        // posted, so send gives null and a notification is shown instead.
        AccessTokenDTO token = send("{\"msgType\":\"getaccesstoken\"}");
        assertFalse(token.getAccessToken().isEmpty());
        PermissionServiceHelper.revoke(user, "epic_hub_sider");
        assertNull(send("{\"msgType\":\"getaccesstoken\"}"));
        assertEquals("无企业绩效智能中枢权限，请联系管理员。", hub.lastNotification());
    }

    @Test
    void sseUrlAndUserInfo() {
        Map<String, String> urls = send("{\"msgType\":\"sseurl\"}");
        // The SSE address is the base address with /kapi/v2/sse/servlet_chat appended.
        assertEquals(urls.get("baseaddress") + "/kapi/v2/sse/servlet_chat", urls.get("address"));
        DynamicObject me = Store.get("bos_user", user);
        me.set("picturefield", "/avatar/admin.png");
        SaveServiceHelper.save(new DynamicObject[]{me});
        // userinfo reports the id as a string and the avatar taken from the picturefield set just
        // above.
        Map<String, Object> info = send("{\"msgType\":\"userinfo\"}");
        assertEquals(String.valueOf(user), info.get("userid"));
        assertEquals("admin", info.get("name"));
        assertEquals("默认组织", info.get("org"));
        assertEquals("/avatar/admin.png", info.get("avatar"));
    }

    @Test
    void historyChatListAndDelete() {
        chat("c1", "销售分析", user, 1000L);
        chat("c2", "利润分析", user, 2000L);
        chat("c3", "销售预测", user, 3000L);
        chat("c4", "销售", user + 1, 4000L);
        // The user has three chats with modifytime 1000, 2000 and 3000, and c4 belongs to another
        // user. Newest first, that gives c3, c2 | c1, so page 2 of size 2 holds only c1. The name
        // search for 销售 matches c3 and c1, but not c4.
        List<Map<String, Object>> page = send("{\"msgType\":\"history\",\"pageIndex\":2,\"pageSize\":2}");
        assertEquals("c1", page.get(0).get("number"));
        assertEquals(1, page.size());
        page = send("{\"msgType\":\"history\",\"name\":\"销售\"}");
        assertEquals("c3", page.get(0).get("number"));
        assertEquals(2, page.size());
        List<Map<String, Object>> msgs = send("{\"msgType\":\"chatlist\",\"number\":\"c2\"}");
        assertEquals("c1", msgs.get(0).get("content"));
        assertEquals("c2", msgs.get(1).get("content"));
        // Deletion answers true for the user's own chat. It answers false both for the unknown
        // number c9 and for c4, which belongs to another user.
        assertEquals(true, send("{\"msgType\":\"deletehistory\",\"number\":\"c2\"}"));
        assertFalse(QueryServiceHelper.exists("epic_chat_history", new kd.bos.orm.query.QFilter("number", "=", "c2").toArray()));
        assertEquals(false, send("{\"msgType\":\"deletehistory\",\"number\":\"c9\"}"));
        assertEquals(false, send("{\"msgType\":\"deletehistory\",\"number\":\"c4\"}"));
    }

    @Test
    void agentAssistantsAreTheEnabledSkills() {
        // Only skills with enable "1" become assistants, so s2 with "0" is left out.
        save("epic_skills", "number", "s1", "name", "分析助手", "description", "d1", "enable", "1");
        save("epic_skills", "number", "s2", "name", "停用", "enable", "0");
        List<IAgentAssistant> list = send("{\"msgType\":\"agentassistants\"}");
        assertEquals(1, list.size());
        assertEquals("分析助手", list.get(0).getName());
        assertEquals("d1", list.get(0).getDescription());
    }

    /**
     * Expects open_form to answer true, then looks up the app home view whose id is the target app
     * id followed by the sider page id.
     */
    private BaseView openForm(String content, String appId) {
        assertEquals(true, send("{\"msgType\":\"open_form\"," + content + "}"));
        return (BaseView) hub.getView(appId + hub.getPageId());
    }

    @Test
    void openFormByType() {
        // Form type form opens the form itself and passes form_params on as custom params.
        BaseView home = openForm("\"form_id\":\"epic_flow_edit\",\"form_type\":\"form\",\"form_params\":{\"appId\":\"epic\",\"x\":\"1\"}", "epic");
        assertEquals("1", home.lastShownParameter().getCustomParam("x"));
        // Type list opens bos_list with the bill form id set to form_id.
        home = openForm("\"form_id\":\"epic_flow_task\",\"form_type\":\"list\",\"form_params\":{\"appId\":\"epic\"}", "epic");
        assertEquals("epic_flow_task", ((kd.bos.list.ListShowParameter) home.lastShownParameter()).getBillFormId());
        assertEquals("bos_list", home.lastShownParameter().getFormId());
        home = openForm("\"form_id\":\"bcm_report\",\"form_type\":\"bcm\",\"form_params\":{\"appId\":\"cm\",\"id\":\"7\"}", "cm");
        assertEquals("bcm_report", home.lastShownParameter().getFormId());
        assertEquals("7", home.lastShownParameter().getCustomParam("id"));
        // Without an appId, the emr form still lands in the emr app home.
        home = openForm("\"form_id\":\"emr_reportprocess\",\"form_type\":\"emr\",\"form_params\":{\"report\":\"r1\"}", "emr");
        assertEquals("r1", home.lastShownParameter().getCustomParam("report"));
        // For emr_share_rule_edit, the model param arrives as Long 12, and the caption joins the
        // form id and the name with a hyphen.
        home = openForm("\"form_id\":\"emr_share_rule_edit\",\"form_type\":\"emr\",\"form_params\":{\"appId\":\"emr\",\"model\":\"12\",\"name\":\"规则\"}", "emr");
        assertEquals(12L, (Long) home.lastShownParameter().getCustomParam("model"));
        assertEquals("emr_share_rule_edit-规则", home.lastShownParameter().getCaption());
        // form_params may be left out entirely.
        home = openForm("\"form_id\":\"epic_flow_task\",\"form_type\":\"form\"", "epic");
        assertEquals("epic_flow_task", home.lastShownParameter().getFormId());
    }

    @Test
    void openMultiFormOpensOnePerPart() {
        // The multi_ prefix with an id array opens one form per id, in array order.
        BaseView home = openForm("\"form_id\":\"multi_bcm_report\",\"form_type\":\"bcm\",\"form_params\":{\"appId\":\"cm\",\"id\":[\"1\",\"2\"]}", "cm");
        assertEquals(2, home.shownParameters().size());
        assertEquals("1", home.shownParameters().get(0).getCustomParam("id"));
        assertEquals("2", home.shownParameters().get(1).getCustomParam("id"));
    }

    @Test
    void openUnknownBcmFormTellsTheUser() {
        // An unrecognised bcm form id opens no app home, so openForm gives null, and the user is
        // told.
        assertNull(openForm("\"form_id\":\"gl_voucher\",\"form_type\":\"bcm\",\"form_params\":{\"appId\":\"cm\"}", "cm"));
        assertEquals("找不到可以打开的界面。", hub.lastNotification());
    }

    @Test
    void kanbanCreateAnswersTheSavedKanbanAndUpdateChangesIt() {
        // kanban.create replies with the saved item, whose id is the record's Long key in string
        // form. kanban.update with that id changes name and content on the same record, so only
        // one kanban exists afterwards.
        KanbanApiResponse r = send("{\"msgType\":\"kanban.create\",\"name\":\"经营看板\"}");
        assertTrue(r.isSuccess());
        String id = ((KanbanItemDTO) r.getData()).getId();
        assertNotNull(id);
        assertEquals("经营看板", ((KanbanItemDTO) r.getData()).getName());
        r = send("{\"msgType\":\"kanban.update\",\"id\":\"" + id + "\",\"name\":\"利润看板\",\"content\":\"c2\"}");
        assertEquals(id, ((KanbanItemDTO) r.getData()).getId());
        DynamicObject saved = Store.get("epic_kanban", Long.parseLong(id));
        assertEquals("利润看板", saved.getString("name"));
        assertEquals("c2", saved.getString("content"));
        assertEquals(1, Store.all("epic_kanban").size());
    }

    @Test
    void privacySignThenChecked() {
        assertEquals(false, this.<Map<String, Object>>send("{\"msgType\":\"privacy_check\"}").get("signed"));
        send("{\"msgType\":\"privacy_sign\"}");
        BaseView sign = hub.lastShownView();
        assertEquals("epic_privacy_agreement", sign.getFormId());
        // Closing the dialog posts the reply, not the send call. So the check reads the newest
        // message directly, and cancel still reports signed false.
        sign.click("btncancel");
        assertEquals(false, ((Map<?, ?>) messages().get(messages().size() - 1).getContent()).get("signed"));
        send("{\"msgType\":\"privacy_sign\"}");
        // Confirming posts a privacy_sign reply with signed true, and a later privacy_check also
        // reports signed.
        hub.lastShownView().click("btnok");
        assertEquals("privacy_sign", messages().get(messages().size() - 1).getType());
        assertEquals(true, ((Map<?, ?>) messages().get(messages().size() - 1).getContent()).get("signed"));
        assertEquals(true, this.<Map<String, Object>>send("{\"msgType\":\"privacy_check\"}").get("signed"));
    }

    @Test
    void privacyOpensTheAgreementWithItsText() {
        // privacy opens the agreement as a modal dialog whose agreement Html control holds the
        // agreement text.
        send("{\"msgType\":\"privacy\"}");
        assertEquals("epic_privacy_agreement", hub.lastShownParameter().getFormId());
        assertEquals(ShowType.Modal, hub.lastShownParameter().getOpenStyle().getShowType());
        String html = hub.lastShownView().<Html>getControl("agreement").getConent();
        assertTrue(html.contains("隐私协议"));
    }

    @Test
    void unknownTypeAnswersEmptyAndEmptyEventNothing() {
        // An unknown msgType gets an empty list reply. An empty event string and a content with no
        // msgType post nothing, which leaves only that one message.
        assertEquals(0, this.<List<?>>send("{\"msgType\":\"other\"}").size());
        hub.customEvent("iframeap", "", "");
        hub.customEvent("iframeap", "", "{\"content\":{}}");
        assertEquals(1, messages().size());
    }
}
