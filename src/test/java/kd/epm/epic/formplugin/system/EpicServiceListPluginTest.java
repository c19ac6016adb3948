/*
 * Checks the service list. tblnew opens a blank service form in a new main tab, while the list's
 * own new operation opens nothing. tblaudit and tblunaudit set the selected service's enable flag
 * to "1" and "0".
 */
package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class EpicServiceListPluginTest {
    private ListView list;

    @BeforeEach
    void open() {
        Host.reset();
        list = Host.openList("epic_service");
    }

    @Test
    void tblnewOpensANewServiceInAMainTabAndTheListsNewIsCancelled() {
        list.clickItem("tblnew");
        assertEquals(1, list.shownParameters().size());
        assertEquals(ShowType.MainNewTabPage, list.lastShownParameter().getOpenStyle().getShowType());
        assertEquals("epic_service", list.lastShownView().getFormId());
        list.invokeOperation("new");
        // The count is still one, so the list's new operation showed no form.
        assertEquals(1, list.shownParameters().size());
    }

    @Test
    void auditAndUnauditSetEnable() {
        DynamicObject gpt = SystemSeed.service("gpt", "http://127.0.0.1:1/v1", null);
        // Stored as disabled first, so the audit has to change the flag.
        gpt.set("enable", "0");
        Store.save("epic_service", gpt);
        list.refresh();
        list.selectPks("billlistap", gpt.getPkValue());
        list.clickItem("tblaudit");
        assertEquals("1", Store.get("epic_service", gpt.getLong("id")).getString("enable"));
        // Once enabled, the service with a URL is offered in the prompt form's model combo.
        assertEquals(1, Host.open("epic_prompt").<ComboEdit>getControl("language_model").getComboItems().size());
        list.clickItem("tblunaudit");
        assertEquals("0", Store.get("epic_service", gpt.getLong("id")).getString("enable"));
    }
}
