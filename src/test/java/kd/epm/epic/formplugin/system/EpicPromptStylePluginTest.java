/*
 * Tests the style dialog for temperature, top_p and max_tokens. Values from the customstyle
 * parameter are rounded into its steppers, two decimals for the ratios and none for tokens, and
 * defaults apply when the parameter is null. OK returns the values as JSON, while closing with
 * null data leaves the calling prompt unchanged.
 */
package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;

class EpicPromptStylePluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static BaseView dialog(String customStyle) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_prompt_style");
        p.setCustomParam("customstyle", customStyle);
        return Host.open(p);
    }

    @Test
    void opensWithTheGivenStyleOrTheDefaults() {
        // 0.7 becomes 0.70 and 0.333 becomes 0.33, while 2048 keeps no decimals.
        BaseView view = dialog("{\"temperature\":0.7,\"top_p\":0.333,\"max_tokens\":2048}");
        assertEquals(new BigDecimal("0.70"), view.getModel().getValue("stepper_temperature"));
        assertEquals(new BigDecimal("0.33"), view.getModel().getValue("stepper_top_p"));
        assertEquals(new BigDecimal("2048"), view.getModel().getValue("stepper_max_tokens"));
        assertEquals(new BigDecimal("0.95"), dialog(null).getModel().getValue("stepper_top_p"));
    }

    @Test
    void okReturnsTheRoundedValues() {
        BaseView view = dialog(null);
        // 0.456 rounds to 0.46 and 3000.6 to 3001; temperature keeps its default of 0.00.
        view.userSetValue("stepper_top_p", new BigDecimal("0.456"));
        view.userSetValue("stepper_max_tokens", new BigDecimal("3000.6"));
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(JSON.parseObject("{\"temperature\":0.00,\"top_p\":0.46,\"max_tokens\":3001}"), view.getReturnData());
    }

    @Test
    void closingWithXLeavesThePromptUnchanged() {
        BaseView prompt = Host.open("epic_prompt");
        prompt.invokeOperation("advanced_style");
        BaseView view = prompt.lastShownView();
        view.userSetValue("stepper_top_p", new BigDecimal("0.5"));
        // Closing with null data acts like the X button: the prompt keeps BALANCED and an empty
        // customstyle.
        view.closeWithData(null);
        assertTrue(view.isClosed());
        assertEquals("BALANCED", prompt.getModel().getValue("model_style"));
        assertEquals("", prompt.getModel().getValue("customstyle"));
    }
}
