/*
 * Tests the flow operation edit form. In dev mode the form offers extra type choices and system
 * fields and locks the number of a system operation. Service config JSON decides which service
 * fields show. Saving builds that JSON back, and the parameter rows and their JSON values are
 * edited in child forms. The `epbs.devmodel` system property turns dev mode on and is cleared
 * after each test, so it cannot leak into later tests.
 */
package kd.epm.epic.formplugin.flow;

import static kd.epm.epic.formplugin.flow.FlowCanvasEditPluginTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;

class FlowOperationEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @AfterEach
    void devModeOff() {
        // Cleared whether or not the test set it, so no test inherits dev mode.
        System.clearProperty("epbs.devmodel");
    }

    /**
     * Opens the saved operation in edit status, so its stored service config is loaded into the
     * fields.
     */
    private static BaseView edit(DynamicObject op) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epic_flow_operation");
        p.setPkId(op.getLong("id"));
        p.setStatus(OperationStatus.EDIT);
        return Host.open(p);
    }

    @Test
    void devModeShowsTypesAndSystemFieldsAndLocksASystemNumber() {
        System.setProperty("epbs.devmodel", "true");
        // A system operation with an rpc config: its cloud and method fields are filled from the
        // JSON.
        BaseView form = edit(save("epic_flow_operation", "number", "op1", "issystem", true,
                "serviceconfig", "{\"servicetype\":\"rpc\",\"cloudnumber\":\"fi\",\"methodname\":\"m\"}"));
        // Dev mode offers four type choices and shows the system flag.
        assertEquals(4, form.<ComboEdit>getControl("type").getComboItems().size());
        assertTrue(form.isVisible("issystem"));
        assertEquals("fi", form.getModel().getValue("cloudnumber"));
        assertTrue(form.isVisible("methodname"));
        assertFalse(form.isVisible("path"));
        // A system operation's number is locked in dev mode.
        assertFalse(form.isEnabled("number"));
        // Filling fields from the stored config does not mark the form as changed.
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void otherServiceTypeShowsThePath() {
        BaseView form = edit(save("epic_flow_operation", "number", "op1",
                "serviceconfig", "{\"servicetype\":\"http\",\"path\":\"/api/x\"}"));
        // Outside dev mode the type list is empty and the system flag hidden.
        assertTrue(form.<ComboEdit>getControl("type").getComboItems().isEmpty());
        assertFalse(form.isVisible("issystem"));
        // An http config shows the path and hides the rpc cloud field.
        assertTrue(form.isVisible("path"));
        assertFalse(form.isVisible("cloudnumber"));
        assertTrue(form.isEnabled("number"));
    }

    @Test
    void saveWritesTheServiceConfigAndTimes() {
        BaseView form = Host.open("epic_flow_operation");
        // A new operation starts with the rpc fields visible.
        assertTrue(form.isVisible("cloudnumber"));
        form.userSetValue("number", "op2");
        form.userSetValue("cloudnumber", "fi");
        form.userSetValue("servicename", "S");
        form.clickItem("bar_save");
        DynamicObject stored = form.stored();
        JSONObject config = JSONObject.parseObject(stored.getString("serviceconfig"));
        // On save the separate fields are written into `serviceconfig` as JSON, with `servicetype`
        // `rpc`.
        assertEquals("rpc", config.getString("servicetype"));
        assertEquals("S", config.getString("servicename"));
        assertNotNull(stored.get("createtime"));
        assertNotNull(stored.get("modifytime"));
    }

    @Test
    void addAndDeleteParameterRows() {
        BaseView form = Host.open("epic_flow_operation");
        form.clickItem("btn_add");
        form.clickItem("btn_add");
        assertEquals(2, form.getModel().getEntryRowCount("paramentity"));
        // Deleting with no row selected only notifies; selecting row 1 then removes it, leaving 1
        // of 2.
        form.clickItem("btn_delete");
        assertEquals("请选择行再操作。", form.lastNotification());
        form.selectRows("paramentity", 1);
        form.clickItem("btn_delete");
        assertEquals(1, form.getModel().getEntryRowCount("paramentity"));
    }

    @Test
    void openPageParamIsEditedInTheParameterForm() {
        BaseView form = Host.open("epic_flow_operation");
        form.click("openpageparam");
        // The page-parameter field opens the entry parameter form with an empty `params` map,
        // because nothing is stored yet.
        assertEquals("bos_devp_entryparameter", form.lastShownParameter().getFormId());
        assertTrue(((java.util.Map<?, ?>) form.lastShownParameter().getCustomParam("params")).isEmpty());
        form.lastShownForm().closeWithData(Collections.singletonMap("billno", "1"));
        // Data returned by the child form is stored as a JSON string.
        assertEquals("{\"billno\":\"1\"}", form.getModel().getValue("openpageparam"));
    }

    @Test
    void selectRowValuesAreEditedInTheComboItemForm() {
        BaseView form = Host.open("epic_flow_operation");
        form.clickItem("btn_add");
        form.userSetValue("controltype", "select", 0);
        form.userSetValue("valuejson", "[{\"value\":\"1\",\"name\":\"是\"}]", 0);
        form.click("valuejson");
        // The combo item form is loaded from the row's current value JSON, one entry row per item.
        BaseView items = form.lastShownView();
        assertEquals("1", items.getModel().getValue("value", 0));
        items.clickItem("newentry");
        items.userSetValue("value", "0", 1);
        items.userSetValue("name", "否", 1);
        items.click("btnok");
        // `btnok` writes all the item rows back as a JSON array, so "否" is appended after the
        // existing "是".
        assertEquals(JSONArray.parseArray("[{\"value\":\"1\",\"name\":\"是\"},{\"value\":\"0\",\"name\":\"否\"}]"),
                JSONArray.parseArray((String) form.getModel().getValue("valuejson", 0)));
        form.click("valuejson");
        // Closing the item form with null data keeps the value saved before.
        form.lastShownView().closeWithData(null);
        assertTrue(((String) form.getModel().getValue("valuejson", 0)).contains("否"));
    }
}
