/*
 * Tests the formula editor form epic_indicator_calc through the host stub. Each test resets the
 * store, saves four indicators, and opens the form with a starting script and a set of forbidden
 * numbers. It then drives buttons, tree nodes, search and OK, and checks the script field, the two
 * trees, the notifications and the data returned on close.
 */
package kd.epm.epic.formplugin.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class IndicatorCalcFormPluginTest {
    private BaseView view;
    /**
     * Store id of COST, needed because field-tree nodes are addressed by indicator id, not by
     * number.
     */
    private long costId;

    @BeforeEach
    void open() {
        Host.reset();
        indicator("GMV", "成交额", true);
        costId = indicator("COST", "成本", true);
        // OLD is saved disabled and REF is forbidden below, so the field tree is expected to list
        // only GMV and COST.
        indicator("OLD", "旧指标", false);
        indicator("REF", "引用", true);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_indicator_calc");
        p.setCustomParam("script", "GMV");
        // Forbidden numbers travel as a set in the custom parameter "forbidden_fields".
        p.setCustomParam("forbidden_fields", new HashSet<>(Collections.singletonList("REF")));
        view = Host.open(p);
    }

    private static long indicator(String number, String name, boolean enable) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("epic_indicator");
        o.set("number", number);
        o.set("name", name);
        o.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{o});
        // The id is read after the save, which is where it gets assigned.
        return o.getLong("id");
    }

    private List<String> texts(String tree) {
        // The first node is the root; its children are the listed entries, with texts shaped
        // "number name".
        TreeNode root = view.<TreeView>getControl(tree).getNodes().get(0);
        return root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private Object script() {
        return view.getModel().getValue("script");
    }

    @Test
    void opensWithScriptFieldsAndFunctions() {
        assertEquals("GMV", script());
        assertEquals(java.util.Arrays.asList("GMV 成交额", "COST 成本"), texts("fieldstreeviewap"));
        assertEquals(Collections.singletonList("IF"), texts("funcstreeviewap"));
    }

    @Test
    void buttonsNodesAndSearchEditTheScript() {
        for (String key : new String[]{"addap", "subap", "mulap", "diviap", "leftap", "rightap"}) {
            view.click(key);
        }
        // Clicking a field node appends the indicator's number, not its name.
        view.clickTreeNode("fieldstreeviewap", String.valueOf(costId));
        assertEquals("GMV+-*/()COST", script());

        view.clickTreeNode("funcstreeviewap", "IF");
        // A function node shows its usage template in funcremark and also appends that same
        // template to the script.
        assertTrue(view.<Html>getControl("funcremark").getConent().contains("IF(条件,值1,值2)"));
        assertEquals("GMV+-*/()COSTIF(条件,值1,值2)", script());

        // Searching by name only moves focus to the matching node; the script must stay as it was.
        view.search("fieldsearch", "成本");
        assertEquals(String.valueOf(costId), view.<TreeView>getControl("fieldstreeviewap").getTreeState().getFocusNodeId());
        assertEquals("GMV+-*/()COSTIF(条件,值1,值2)", script());
    }

    @Test
    void okChecksTheFormulaThenReturnsIt() {
        // OLD exists but is disabled, and the check reports it as a missing variable, so the form
        // stays open.
        view.userSetValue("script", "GMV+OLD");
        view.click("btnok");
        assertEquals("变量“OLD”不存在。", view.lastNotification());
        assertFalse(view.isClosed());

        // Surrounding spaces are trimmed from the returned formula, as the next assertion shows.
        view.userSetValue("script", " IF(GMV>0, (GMV-COST)/GMV, 0) ");
        view.click("btnok");
        assertEquals("IF(GMV>0, (GMV-COST)/GMV, 0)", view.getReturnData());
        assertTrue(view.isClosed());
    }
}
