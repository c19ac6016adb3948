/*
 * Runs the skill and tool forms side by side. Both offer six variable types and enforce the name
 * rules and the five-variable limit. Only the tool holds a locked tool_output row that cannot be
 * deleted and comes back after the clearing callback. A skill saves once its variable name is
 * fixed, while a tool with duplicate names stores nothing.
 */
package kd.epm.epic.formplugin.system;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;

class EpicSkillsToolPluginTest {
    private BaseView skill;
    private BaseView tool;

    @BeforeEach
    void open() {
        Host.reset();
        // Both forms open fresh after each reset.
        skill = Host.open("epic_skills");
        tool = Host.open("epic_tool");
    }

    private List<String> toolOutVars() {
        return tool.getModel().getEntryEntity("out_var_configs").stream().map(r -> r.getString("out_var")).collect(Collectors.toList());
    }

    @Test
    void openFillsTypesAndTheToolsLockedOutputRow() {
        assertEquals(6, skill.<ComboEdit>getControl("var_type").getComboItems().size());
        assertEquals(6, tool.<ComboEdit>getControl("var_type").getComboItems().size());
        // The first output type offered is String.
        assertEquals("String", tool.<ComboEdit>getControl("out_var_type").getComboItems().get(0).getValue());
        assertEquals(asList("tool_output"), toolOutVars());
        assertFalse(tool.isEnabled("out_var", 0));
    }

    @Test
    void saveChecksTheVariables() {
        // a-1 is rejected before anything is stored.
        SystemSeed.addVars(skill, "a-1");
        skill.clickItem("bar_save");
        assertEquals("变量只能输入英文字母、数字和下划线，请重新输入。", skill.lastNotification());
        assertNull(skill.stored());
        // Fixing row 0 in place lets the save pass, and instruction_tag is stored with its
        // placeholder as typed.
        skill.userSetValue("var", "a_1", 0);
        skill.userSetValue("instruction_tag", "查询{{a_1}}");
        skill.clickItem("bar_save");
        assertEquals("查询{{a_1}}", skill.stored().getString("instruction_tag"));
        // Two rows both named x count as a duplicate.
        SystemSeed.addVars(tool, "x", "x");
        tool.clickItem("bar_save");
        assertEquals("变量不可重复，请重新输入。", tool.lastNotification());
        assertNull(tool.stored());
    }

    @Test
    void aSixthVariableIsRefused() {
        // The same limit and message apply to both forms.
        for (BaseView view : new BaseView[]{skill, tool}) {
            SystemSeed.addVars(view, "a", "b", "c", "d", "e");
            view.invokeOperation("newentry_var");
            assertEquals("变量个数限制5个，请删除后重新添加。", view.lastNotification());
            assertEquals(5, view.getModel().getEntryEntity("var_configs").size());
        }
    }

    @Test
    void theToolKeepsItsDefaultOutputAndDropsABadRow() {
        tool.selectRows("out_var_configs", 0);
        tool.invokeOperation("deleteentry_out");
        assertEquals("默认的输出参数tool_output不允许删除。", tool.lastNotification());
        tool.invokeOperation("newentry_out");
        // A space is outside letters, digits and underscore, so the new row is dropped.
        tool.userSetValue("out_var", "a b", 1);
        assertEquals("变量只能输入英文字母、数字和下划线，请重新输入。", tool.lastNotification());
        assertEquals(asList("tool_output"), toolOutVars());
    }

    @Test
    void clientCallBacksClearTheInstructionOrRestoreTheToolOutput() {
        skill.userSetValue("instruction", "查询");
        skill.userSetValue("instruction_tag", "查询");
        // The instruction_tag callback leaves instruction untouched.
        skill.clientCallBack("instruction_tag", null);
        assertEquals("查询", skill.getModel().getValue("instruction"));
        skill.clientCallBack("updatePromptValue2Empty", null);
        assertEquals("", skill.getModel().getValue("instruction"));
        assertEquals("", skill.getModel().getValue("instruction_tag"));
        // After every tool output row is cleared, the clearing callback restores tool_output.
        tool.getModel().deleteEntryData("out_var_configs");
        tool.clientCallBack("updatePromptValue2Empty", null);
        assertEquals(asList("tool_output"), toolOutVars());
    }
}
