/*
 * Checks the epic_params form round trip. A stored agent URL is shown when the form opens, and
 * editing it then clicking save both notifies success and persists the new value where
 * EpicParamEnumHelper reads it.
 */
package kd.epm.epic.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;

class EpicAppParamsPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void showsAndSavesTheAgentUrl() {
        // An old value is seeded first, so the first assertion proves the form reads the stored
        // parameter and does not just show a default.
        EpicParamEnumHelper.saveValues("epic", "epic_params", Collections.singletonMap("agenturl", "http://localhost:1/old"));
        BaseView view = Host.open("epic_params");
        assertEquals("http://localhost:1/old", view.getModel().getValue("agenturl"));

        view.userSetValue("agenturl", "http://localhost:8900");
        view.click("btnsave");
        assertEquals("保存成功。", view.lastNotification());
        assertEquals("http://localhost:8900", EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(),
                EpicParamEnum.AGENT_URL.getNumber()));
    }
}
