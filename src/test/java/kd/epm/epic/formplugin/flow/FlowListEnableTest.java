/*
 * Checks that enabling or disabling flow operations and tasks from their lists updates `isenable`
 * and keeps the agent's document index in step. Each test starts a stub agent server, stores its
 * URL as the `agenturl` parameter, and stops the server afterwards. A separate test clears that
 * parameter to check the message shown when it is missing.
 */
package kd.epm.epic.formplugin.flow;

import static kd.epm.epic.formplugin.flow.FlowCanvasEditPluginTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import agentstub.AgentServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;

class FlowListEnableTest {
    private AgentServer agent;

    @BeforeEach
    void start() throws Exception {
        Host.reset();
        // A fresh stub server per test, so each test sees an empty document index.
        agent = AgentServer.start(0);
        // The list plugins read the agent address from this parameter; without it they refuse to
        // enable.
        EpicParamEnumHelper.saveValues("epic", "epic_params", Collections.singletonMap("agenturl", agent.getUrl()));
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    /**
     * Enabling with no row selected only notifies. After a row is enabled, the first document
     * indexed for that entity carries the row's name. Disabling removes its document, leaving the
     * index empty.
     */
    private void toggle(String entity, DynamicObject row) {
        ListView list = Host.openList(entity);
        list.clickItem("btn_enable");
        assertEquals("请选择具体行。", list.lastNotification());
        list.selectPks("billlistap", row.getLong("id"));
        list.clickItem("btn_enable");
        assertTrue(Store.get(entity, row.getLong("id")).getBoolean("isenable"));
        assertEquals(row.getString("name"), agent.documents(entity).get(0).get("name"));
        list.selectPks("billlistap", row.getLong("id"));
        list.clickItem("btn_disable");
        assertFalse(Store.get(entity, row.getLong("id")).getBoolean("isenable"));
        assertTrue(agent.documents(entity).isEmpty());
    }

    @Test
    void enableAndDisableOperationsKeepTheIndex() {
        toggle("epic_flow_operation", save("epic_flow_operation", "number", "op1", "name", "取数", "description", "d"));
    }

    @Test
    void enableAndDisableTasksKeepTheIndex() {
        toggle("epic_flow_task", save("epic_flow_task", "number", "t1", "name", "月结"));
    }

    @Test
    void enableWithoutAgentUrlShowsTheReason() {
        // An empty map leaves no `agenturl`, so enabling stops with a notification.
        EpicParamEnumHelper.saveValues("epic", "epic_params", Collections.emptyMap());
        DynamicObject op = save("epic_flow_operation", "number", "op1", "name", "取数");
        ListView list = Host.openList("epic_flow_operation");
        list.selectPks("billlistap", op.getLong("id"));
        list.clickItem("btn_enable");
        assertEquals("未配置智能体服务地址。", list.lastNotification());
    }
}
