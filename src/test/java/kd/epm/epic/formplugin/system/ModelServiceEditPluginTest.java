/*
 * Drives the model-service edit form through the host harness against two local HTTP servers: the
 * agent server and a fake chat-completions endpoint that answers 200 only to the bearer key
 * sk-good and 401 otherwise. Both servers start once for the class and stop after it. Before each
 * test the host is reset, the agent URL parameter points at the agent, a service numbered gpt is
 * seeded and a new form is opened. Tests then act as a user and check field values, notifications,
 * stored records and F7 lists.
 */
package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import agentstub.AgentServer;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class ModelServiceEditPluginTest {
    private static AgentServer agent;
    private static HttpServer llm;
    private DynamicObject gpt;
    private BaseView view;
    private IDataModel model;

    @BeforeAll
    static void servers() throws Exception {
        // Port 0 takes a free port; tests reach the server only through getUrl, which reads the
        // bound port.
        agent = AgentServer.start(0);
        llm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        llm.createContext("/v1/chat/completions", ex -> {
            // Only the exact header "Bearer sk-good" passes, so a request with no Authorization
            // header gets 401 and the bad-key body.
            boolean ok = "Bearer sk-good".equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? "{\"choices\":[]}" : "{\"error\":\"bad key\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(ok ? 200 : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        llm.start();
    }

    @AfterAll
    static void stop() {
        agent.stop();
        llm.stop(0);
    }

    @BeforeEach
    void seed() {
        // The single-record count in saveRefusesAUsedNumberAndAMissingTemplate expects that only
        // the gpt service seeded below exists after this reset.
        Host.reset();
        SystemSeed.agentUrl(agent.getUrl());
        // The loopback port 1 URL is what the public lookup test reads back, and a non-null URL
        // gives the service authtype bearer.
        gpt = SystemSeed.service("gpt", "http://127.0.0.1:1/v1", null);
        view = Host.open("epic_service");
        model = view.getModel();
    }

    private static DynamicObject template(String number, String type, String status) {
        return SystemSeed.save("epic_service_template", "number", number, "url", "http://" + number, "modelname", number + "-m",
                "authtype", "apikey", "modeltype", type, "status", status);
    }

    @Test
    void openFillsTypesFiltersTemplatesAndDecodesTheKey() {
        // Only t1 has model type 0 and status 1, while t2 differs by type and t3 by status, so the
        // final F7 list should hold t1 alone.
        DynamicObject t = template("t1", "0", "1");
        template("t2", "1", "1");
        template("t3", "0", "0");
        // The key is stored encoded, so opening in edit status must decode it back to sk-1.
        gpt.set("apikey", Encrypters.encode("sk-1"));
        Store.save("epic_service", gpt);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epic_service");
        p.setPkId(gpt.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        view = Host.open(p);
        assertEquals(Arrays.asList("0", "1"), view.<ComboEdit>getControl("modeltype").getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("sk-1", view.getModel().getValue("apikey"));
        view.f7("template");
        assertEquals(Arrays.asList(t.getPkValue()), ((ListView) view.lastShownView()).getBillList().getRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void testConnectionReportsWhatTheModelAnswers() {
        // The agent appends /chat/completions to this base URL, so the call lands on the fake
        // endpoint.
        view.userSetValue("modelurl", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1");
        view.userSetValue("authtype", "bearer");
        view.userSetValue("apikey", "sk-good");
        view.clickItem("btn_test");
        assertEquals("服务连接成功。", view.lastNotification());
        // With an empty key no auth header is sent, so the endpoint answers 401 and its body shows
        // up in the failure notice.
        view.userSetValue("apikey", "");
        view.clickItem("btn_test");
        assertEquals("服务连接失败：HTTP 401 {\"error\":\"bad key\"}。", view.lastNotification());
        // An agent URL on an unused port makes the test call fail before any model is reached.
        SystemSeed.agentUrl("http://127.0.0.1:1");
        view.clickItem("btn_test");
        assertTrue(view.lastNotification().startsWith("connect error："));
    }

    @Test
    void templateChoicesFillAndClearTheConnection() {
        DynamicObject t = template("t1", "0", "1");
        view.userSetValue("istemplate", true);
        view.userSetValue("template", t.getPkValue());
        assertEquals("http://t1 t1-m apikey", model.getValue("modelurl") + " " + model.getValue("configmodel") + " " + model.getValue("authtype"));
        // Changing the model type drops the chosen template and the URL it filled in.
        view.userSetValue("modeltype", "1");
        assertNull(model.getValue("template"));
        assertEquals("", model.getValue("modelurl"));
        // With no model type, the template lookup lists nothing, even though t1 is enabled.
        view.userSetValue("modeltype", null);
        view.f7("template");
        assertTrue(((ListView) view.lastShownView()).getBillList().getRows().isEmpty());
        view.userSetValue("template", t.getPkValue());
        view.userSetValue("istemplate", false);
        assertNull(model.getValue("template"));
        assertFalse(view.isVisible("template"));
    }

    @Test
    void saveStoresTheKeyEncodedAndRefreshesTheAgent() throws Exception {
        view.userSetValue("number", "qwen");
        view.userSetValue("apikey", "sk-2");
        view.clickItem("bar_save");
        // The store keeps the encoded key while the form still shows the plain one.
        assertEquals(Encrypters.encode("sk-2"), view.stored().getString("apikey"));
        assertEquals("sk-2", model.getValue("apikey"));
        assertTrue(SystemSeed.refreshed(agent));
    }

    @Test
    void saveRefusesAUsedNumberAndAMissingTemplate() {
        view.userSetValue("number", "gpt");
        view.clickItem("bar_save");
        assertEquals("“服务编码” 值 “gpt” 已存在，请输入其他值", view.lastNotification());
        // On a new form, istemplate checked without a template must also be refused, and the store
        // still holds only gpt.
        view = Host.open("epic_service");
        view.userSetValue("number", "n2");
        view.userSetValue("istemplate", true);
        view.clickItem("bar_save");
        assertEquals("服务模板不能为空。", view.lastNotification());
        assertEquals(1, Store.all("epic_service").size());
    }

    @Test
    void publicLookupsReturnUrlAndAuthType() {
        assertEquals("http://127.0.0.1:1/v1", ModelServiceEditPlugin.getModelServiceInfo("gpt").getString("modelurl"));
        assertEquals("bearer", ModelServiceEditPlugin.getModelServiceInfoList()[0].getString("authtype"));
    }
}
