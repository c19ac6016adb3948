/*
 * Covers the flow system parameter, task and operation forms and lists. System parameter and
 * operation lists are checked for sequence order, operation lists also hide invisible rows, and
 * `btn_system` opens the system parameter list. Saves are checked for create and modify times and
 * for filling a sequence of 0. Editing a system parameter is checked for a locked panel. Each test
 * resets the host first. The helpers `newParam` and `edit` open forms through the host, which lets
 * the tests inspect stored results via `stored`.
 */
package kd.epm.epic.formplugin.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.Seed;

class FlowListsAndSaveTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Shortcut to `Seed.save`, which stores a record with the given field/value pairs.
     */
    static DynamicObject save(String entity, Object... kv) {
        return Seed.save(entity, kv);
    }

    private static List<String> numbers(ListView list) {
        return list.<BillList>getControl("billlistap").getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Opens a new system parameter form, sets app id and sequence, saves, and returns the form,
     * which stays open for further saves.
     */
    private static BaseView newParam(String appId, int sequence) {
        BaseView form = Host.open("epic_flow_systemparam");
        form.userSetValue("appid", appId);
        form.userSetValue("sequence", sequence);
        form.clickItem("bar_save");
        return form;
    }

    @Test
    void systemParamListIsOrderedBySequence() {
        // Saved out of order, so the list has to sort by sequence.
        save("epic_flow_systemparam", "number", "p3", "sequence", 3);
        save("epic_flow_systemparam", "number", "p1", "sequence", 1);
        save("epic_flow_systemparam", "number", "p2", "sequence", 2);
        assertEquals(Arrays.asList("p1", "p2", "p3"), numbers(Host.openList("epic_flow_systemparam")));
    }

    @Test
    void saveSetsCreateTimeOnceAndModifyTimeAlways() throws InterruptedException {
        BaseView form = newParam("a", 5);
        DynamicObject first = form.stored();
        Date created = first.getDate("createtime");
        assertNotNull(created);
        // A short pause so the second save's modify time can be strictly later than the first.
        Thread.sleep(5);
        form.clickItem("bar_save");
        DynamicObject second = form.stored();
        assertEquals(created, second.getDate("createtime"));
        assertTrue(second.getDate("modifytime").after(first.getDate("modifytime")));
    }

    @Test
    void zeroSequenceTakesTheAppsLargestPlusOne() {
        // A sequence of 0 becomes the largest sequence for the same app id plus 1. App a's largest
        // is 7, so it gets 8. App b gets 21. App c has none yet, so it gets 1. A non-zero 4 is
        // kept.
        save("epic_flow_systemparam", "appid", "a", "sequence", 7);
        save("epic_flow_systemparam", "appid", "a", "sequence", 3);
        save("epic_flow_systemparam", "appid", "b", "sequence", 20);
        assertEquals(8, newParam("a", 0).stored().getInt("sequence"));
        assertEquals(21, newParam("b", 0).stored().getInt("sequence"));
        assertEquals(1, newParam("c", 0).stored().getInt("sequence"));
        assertEquals(4, newParam("c", 4).stored().getInt("sequence"));
    }

    @Test
    void editingASystemParamLocksItsPanel() {
        long sys = save("epic_flow_systemparam", "issystem", true).getLong("id");
        long own = save("epic_flow_systemparam", "issystem", false).getLong("id");
        // A system parameter opens with `flexpanelap2` disabled; one of your own does not.
        assertFalse(edit("epic_flow_systemparam", sys).isEnabled("flexpanelap2"));
        assertTrue(edit("epic_flow_systemparam", own).isEnabled("flexpanelap2"));
    }

    /**
     * Opens an existing record in edit status, as the list's hyperlink would.
     */
    private static BaseView edit(String formId, long id) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        return Host.open(p);
    }

    @Test
    void taskSaveSetsCreateTimeOnNewAndModifyTimeAlways() {
        long id = save("epic_flow_task", "number", "t1").getLong("id");
        BaseView form = edit("epic_flow_task", id);
        form.clickItem("bar_save");
        // A task saved before through `Seed.save` and now edited gets a modify time, but no create
        // time. Create time is set only for a new record.
        assertNull(Store.get("epic_flow_task", id).getDate("createtime"));
        assertNotNull(Store.get("epic_flow_task", id).getDate("modifytime"));
        BaseView added = Host.open("epic_flow_task");
        added.userSetValue("number", "t2");
        added.clickItem("bar_save");
        assertNotNull(added.stored().getDate("createtime"));
        assertNotNull(added.stored().getDate("modifytime"));
    }

    @Test
    void operationListShowsVisibleRowsBySequenceAndOpensSystemParams() {
        save("epic_flow_operation", "number", "o2", "sequence", 2);
        // Invisible rows are left out even though sequence 0 would put this one first.
        save("epic_flow_operation", "number", "hidden", "sequence", 0, "isvisible", false);
        save("epic_flow_operation", "number", "o1", "sequence", 1);
        ListView list = Host.openList("epic_flow_operation");
        assertEquals(Arrays.asList("o1", "o2"), numbers(list));
        list.clickItem("btn_system");
        ListShowParameter shown = (ListShowParameter) list.lastShownParameter();
        assertEquals("epic_flow_systemparam", shown.getBillFormId());
        // `btn_system` opens the system parameter list in a new main tab.
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertTrue(list.lastShownView() instanceof ListView);
    }
}
