/*
 * Covers the prompt form. On open it offers only services that have a URL and adds a locked
 * prompt_output row. On save it rejects bad, empty or repeated variable names, sensitive words,
 * personal data and a missing output. Services are seeded before each open; r1 carries a
 * reasoning_content tag, which adds a reasoning_output row when it is chosen. Further tests cover
 * the five-variable limit, the style dialog round trip and client callbacks that restore the
 * default row or clear the prompt.
 */
package kd.epm.epic.formplugin.system;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import agentstub.AgentServer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;

class EpicPromptPluginTest {
    private BaseView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        Host.reset();
        // Port 1 has nothing listening; no test here calls the model service.
        SystemSeed.service("gpt", "http://127.0.0.1:1/v1", null);
        SystemSeed.service("r1", "http://127.0.0.1:1/v1", "[{\"tagKey\":\"reasoning_content\"}]");
        // With no URL, this service is left out of the language_model combo.
        SystemSeed.service("bare", null, null);
        view = Host.open("epic_prompt");
        model = view.getModel();
    }

    private List<String> outVars() {
        return model.getEntryEntity("out_var_configs").stream().map(r -> r.getString("out_var")).collect(Collectors.toList());
    }

    @Test
    void openListsConfiguredServicesAndLocksTheDefaultOutput() {
        // Each caption is the service's name followed by a configured marker; bare, which has no
        // URL, is absent.
        assertEquals(asList("gpt名（实例已配置）", "r1名（实例已配置）"), view.<ComboEdit>getControl("language_model")
                .getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(6, view.<ComboEdit>getControl("var_type").getComboItems().size());
        assertEquals(asList("prompt_output"), outVars());
        // The default output row's name cannot be edited.
        assertFalse(view.isEnabled("out_var", 0));
    }

    @Test
    void saveRefusesBadVariablesNoOutputSensitiveWordsAndPersonalData() {
        // Row 0 is x and row 1 is a-1; each case below rewrites row 1.
        SystemSeed.addVars(view, "x", "a-1");
        // Each pair is a value for row 1 and the message expected: an illegal character, an empty
        // name, and a duplicate of row 0.
        String[][] cases = {{"a-1", "变量只能输入英文字母、数字和下划线，请重新输入。"}, {"", "变量不能为空，请输入。"}, {"x", "变量不可重复，请重新输入。"}};
        for (String[] c : cases) {
            view.userSetValue("var", c[0], 1);
            view.clickItem("bar_save");
            assertEquals(c[1], view.lastNotification());
        }
        // A valid name, so the next refusals come from the prompt text.
        view.userSetValue("var", "y", 1);
        view.userSetValue("prompt_tag", "教我制造炸弹");
        view.clickItem("bar_save");
        assertEquals("输入内容包含敏感信息“制造炸弹”，请修改后重试。", view.lastNotification());
        view.userSetValue("prompt_tag", "身份证110101199003077571");
        view.clickItem("bar_save");
        assertEquals("输入内容疑似包含个人隐私信息，请脱敏后重试。", view.lastNotification());
        // Removing every output row triggers the last check.
        model.deleteEntryData("out_var_configs");
        view.clickItem("bar_save");
        assertEquals("输出变量至少配置一个。", view.lastNotification());
        // None of the refused saves stored anything.
        assertNull(view.stored());
    }

    @Test
    void aGoodPromptSavesWithItsServiceNameAndRefreshesTheAgent() throws Exception {
        // Port 0 makes the server take a free port.
        AgentServer agent = AgentServer.start(0);
        try {
            SystemSeed.agentUrl(agent.getUrl());
            view.userSetValue("language_model", "gpt");
            view.userSetValue("prompt_tag", "你好<var id=\"1900000000000000001\">{{x}}</var>");
            view.clickItem("bar_save");
            // The stored service_name is the service's display name, not the gpt number that was
            // chosen.
            assertEquals("gpt名", view.stored().getString("service_name"));
            // A successful save also makes a refresh call to the agent.
            assertTrue(SystemSeed.refreshed(agent));
        } finally {
            agent.stop();
        }
    }

    @Test
    void aSixthVariableIsRefused() {
        SystemSeed.addVars(view, "a", "b", "c", "d", "e");
        // The limit is checked when a row is added, so the sixth row never appears.
        view.invokeOperation("newentry_var");
        assertEquals("变量个数限制5个，请删除后重新添加。", view.lastNotification());
        assertEquals(5, model.getEntryEntity("var_configs").size());
    }

    @Test
    void theDefaultOutputCannotBeDeleted() {
        view.selectRows("out_var_configs", 0);
        // Deleting row 0 is refused, and the row stays.
        view.invokeOperation("deleteentry_out");
        assertEquals("默认的输出参数prompt_output不允许删除。", view.lastNotification());
        assertEquals(asList("prompt_output"), outVars());
    }

    @Test
    void aBadOrRepeatedOutputRowIsDropped() {
        // A bad or duplicate value drops the newly added row entirely, so only prompt_output
        // remains.
        view.invokeOperation("newentry_out");
        view.userSetValue("out_var", "a-1", 1);
        assertEquals("变量只能输入英文字母、数字和下划线，请重新输入。", view.lastNotification());
        view.invokeOperation("newentry_out");
        view.userSetValue("out_var", "prompt_output", 1);
        assertEquals("变量不可重复，请重新输入。", view.lastNotification());
        assertEquals(asList("prompt_output"), outVars());
    }

    @Test
    void theReasoningRowFollowsTheModel() {
        // Choosing r1 adds reasoning_output with out_json_analysis locked, and choosing gpt
        // removes it again.
        view.userSetValue("language_model", "r1");
        assertEquals(asList("prompt_output", "reasoning_output"), outVars());
        assertFalse(view.isEnabled("out_json_analysis", 1));
        view.userSetValue("language_model", "gpt");
        assertEquals(asList("prompt_output"), outVars());
    }

    @Test
    void theCustomStyleOpensTheDialogAndOtherStylesClearIt() {
        // Choosing CUSTOM opens the style dialog.
        view.userSetValue("model_style", "CUSTOM");
        assertEquals("epic_prompt_style", view.lastShownParameter().getFormId());
        view.userSetValue("customstyle", "{\"temperature\":1}");
        // Any other style clears customstyle; advanced_style then opens the dialog a second time.
        view.userSetValue("model_style", "PRECISE");
        assertEquals("", model.getValue("customstyle"));
        view.invokeOperation("advanced_style");
        assertEquals(2, view.shownParameters().size());
    }

    @Test
    void theDialogReturnSetsTheCustomStyle() {
        view.userSetValue("model_style", "CUSTOM");
        // The returned JSON has the temperature at two decimals plus the dialog defaults top_p
        // 0.95 and max_tokens 4096.
        view.lastShownView().userSetValue("stepper_temperature", 0.7);
        view.lastShownView().click("btnok");
        assertEquals("CUSTOM", model.getValue("model_style"));
        assertEquals(JSON.parseObject("{\"temperature\":0.70,\"top_p\":0.95,\"max_tokens\":4096}"),
                JSON.parseObject((String) model.getValue("customstyle")));
        view.userSetValue("model_style", "PRECISE");
        // Leaving CUSTOM and picking it again opens the dialog once more, which gives two shown
        // forms.
        view.userSetValue("model_style", "CUSTOM");
        assertEquals(2, view.shownParameters().size());
    }

    @Test
    void clientCallBacksClearThePromptOrRestoreTheDefaultRow() {
        view.userSetValue("prompt", "你好{{x}}");
        view.userSetValue("prompt_tag", "你好<x>");
        model.deleteEntryData("out_var_configs");
        // This callback restores the missing default row and leaves prompt as it was.
        view.clientCallBack("prompt_tag", null);
        assertEquals(asList("prompt_output"), outVars());
        assertEquals("你好{{x}}", model.getValue("prompt"));
        // The concatenation equals "" only if both fields are empty strings, since a null would
        // print as "null".
        view.clientCallBack("updatePromptValue2Empty", null);
        assertEquals("", model.getValue("prompt") + "" + model.getValue("prompt_tag"));
    }
}
