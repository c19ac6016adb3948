/*
 * Tests the flow canvas edit form, which talks to a custom control by events and payloads. Each
 * test seeds enabled and disabled tasks and operations, then opens task t1 from the task list, so
 * the canvas carries that task's `flowId`. Tests fire custom events or toolbar clicks and read the
 * control's latest payload through `data`. From it they check what the form sends: the saved
 * canvas, palette entries, node info and echoes. They also check how the form fills fields and
 * shows panels.
 */
package kd.epm.epic.formplugin.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.SplitContainer;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.Seed;

public class FlowCanvasEditPluginTest {
    /**
     * Task t1, whose canvas JSON is preloaded and whose id the opened canvas must carry.
     */
    private DynamicObject task;
    /**
     * Enabled task t2, the only entry the subtask palette should offer.
     */
    private DynamicObject other;
    /**
     * Enabled operation with one parameter row, used for the palette and the info panel.
     */
    private DynamicObject op;
    /**
     * Canvas form opened by the hyperlink in the task list. One test replaces it with a canvas
     * opened directly.
     */
    private BaseView canvas;

    /** Saves a new record of the entity with the given field values. */
    public static DynamicObject save(String entity, Object... kv) {
        // Public and static so the other flow tests can import it.
        return Seed.save(entity, kv);
    }

    @BeforeEach
    void openFromTheTaskList() {
        Host.reset();
        task = save("epic_flow_task", "number", "t1", "name", "月结", "isenable", true, "canvasjson", "{\"nodes\":[\"a\"]}");
        other = save("epic_flow_task", "number", "t2", "name", "对账", "description", "d2", "isenable", true);
        save("epic_flow_task", "number", "t3", "name", "停用", "isenable", false);
        // Built by hand rather than through `save`, because it needs a row in the `paramentity`
        // entry collection.
        op = BusinessDataServiceHelper.newDynamicObject("epic_flow_operation");
        op.set("number", "op1");
        op.set("name", "取数");
        op.set("type", "operation");
        op.set("sequence", 2);
        op.set("isenable", true);
        DynamicObject param = op.getDynamicObjectCollection("paramentity").addNew();
        param.set("paramnumber", "p1");
        param.set("controltype", "select");
        param.set("mustinput", true);
        SaveServiceHelper.save(new DynamicObject[]{op});
        save("epic_flow_operation", "number", "start", "name", "开始", "type", "start", "sequence", 1, "isenable", true);
        // Saved without `isenable`, so it must be left out of the palette even though its sequence
        // 0 sorts first.
        save("epic_flow_operation", "number", "off", "name", "停用", "type", "operation", "sequence", 0);
        ListView list = Host.openList("epic_flow_task");
        // Row 0 of the list is t1, and opening it passes its id as `flowId`.
        list.clickHyperlink("billlistap", "number", 0);
        canvas = list.lastShownView();
    }

    private Object data() {
        // The control keeps only the last payload the form sent, so read it right after the event
        // or click.
        return canvas.<CustomControl>getControl("customcontrolap").getData();
    }

    private Map<?, ?> event(String name, String args) {
        // The event and then the read; only callers whose event returns a map may use this.
        canvas.customEvent("customcontrolap", name, args);
        return (Map<?, ?>) data();
    }

    @Test
    void openingCollapsesAndHidesThePanels() {
        assertEquals(task.getLong("id"), (Long) canvas.getFormShowParameter().getCustomParam("flowId"));
        assertTrue(canvas.<SplitContainer>getControl("splitcontainerap").isHidden("splitpanelap1"));
        // The side panel is collapsed and both detail panels are hidden until a node's info is
        // requested.
        assertFalse(canvas.isVisible("paramflex"));
        assertFalse(canvas.isVisible("subtaskflex"));
    }

    @Test
    void refreshAndLoadSendTheSavedCanvas() {
        canvas.clickItem("btn_refresh");
        // Refresh sends the stored canvas JSON parsed, so its first node is "a".
        assertEquals("a", ((JSONObject) data()).getJSONArray("nodes").get(0));
        task.set("canvasjson", null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        // With no canvas stored, loadFlow still replies, but with only a `time` key.
        Map<?, ?> sent = event("loadFlow", "{}");
        assertEquals(1, sent.size());
        assertTrue(sent.containsKey("time"));
    }

    @Test
    void saveStoresTheCanvasOnlyWithAFlowId() {
        canvas.clickItem("btn_save");
        // The save button only asks the client for the canvas. The client's `save` event carries
        // it back and stores it on the task.
        assertEquals("saveFlow", ((Map<?, ?>) data()).get("type"));
        assertEquals("save", event("save", "{\"nodes\":[\"b\"]}").get("type"));
        assertEquals("{\"nodes\":[\"b\"]}", Store.get("epic_flow_task", task.getLong("id")).getString("canvasjson"));
        // A canvas opened directly has no `flowId`, so its save is answered but the task's stored
        // canvas stays "b".
        canvas = Host.open("epic_flow_edit");
        assertEquals("save", event("save", "{\"nodes\":[\"c\"]}").get("type"));
        assertEquals("{\"nodes\":[\"b\"]}", Store.get("epic_flow_task", task.getLong("id")).getString("canvasjson"));
    }

    @Test
    void palettesListEnabledNodesAndOtherTasks() {
        canvas.customEvent("customcontrolap", "nodes", "{}");
        List<?> nodes = (List<?>) data();
        // Only enabled operations appear, by sequence: `start` (1), then op1 (2). Their ids are
        // sent as strings.
        assertEquals(2, nodes.size());
        assertEquals("startNode", ((Map<?, ?>) nodes.get(0)).get("shape"));
        assertEquals(String.valueOf(op.getLong("id")), ((Map<?, ?>) nodes.get(1)).get("id"));
        canvas.customEvent("customcontrolap", "subtasks", "{}");
        List<?> tasks = (List<?>) data();
        // Subtasks are the enabled tasks other than the open one, leaving only t2.
        assertEquals(1, tasks.size());
        assertEquals("对账", ((Map<?, ?>) tasks.get(0)).get("name"));
        assertEquals("subTaskNode", ((Map<?, ?>) tasks.get(0)).get("shape"));
    }

    @Test
    void infoFillsTheNodeAndShowsItsPanels() {
        // Info for an operation fills its number and parameter rows, shows the parameter panel and
        // expands the side panel.
        event("info", "{\"opId\":\"" + op.getLong("id") + "\",\"opType\":\"operation\"}");
        assertEquals("op1", canvas.getModel().getValue("biznumber"));
        assertEquals("p1", canvas.getModel().getValue("paramnumber", 0));
        assertEquals(true, canvas.getModel().getValue("mustinput", 0));
        assertTrue(canvas.isVisible("paramflex"));
        assertFalse(canvas.isVisible("subtaskflex"));
        assertFalse(canvas.<SplitContainer>getControl("splitcontainerap").isHidden("splitpanelap1"));
        // Info for a subtask fills the task's name and swaps to the subtask panel.
        assertEquals("info", event("info", "{\"opId\":\"" + other.getLong("id") + "\",\"opType\":\"subTask\"}").get("type"));
        assertEquals("对账", canvas.getModel().getValue("bizname"));
        assertTrue(canvas.isVisible("subtaskflex"));
        assertFalse(canvas.isVisible("paramflex"));
    }

    @Test
    void infoWithoutANodeLeavesTheFields() {
        // An id of 0 finds no node: fields stay empty but the parameter panel is still shown.
        event("info", "{\"opId\":\"0\",\"opType\":\"operation\"}");
        assertEquals("", canvas.getModel().getValue("biznumber"));
        assertTrue(canvas.isVisible("paramflex"));
    }

    @Test
    void clearAndSyncNodeAreEchoed() {
        Map<?, ?> sent = event("clear", "{\"a\":1}");
        assertEquals("clear", sent.get("type"));
        // `clear` sends back its arguments parsed as a JSON object under `data`.
        assertEquals(1, ((JSONObject) sent.get("data")).getIntValue("a"));
        assertEquals("syncNode", event("syncNode", "{}").get("type"));
    }
}
