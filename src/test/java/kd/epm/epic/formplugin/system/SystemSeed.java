/*
 * Test helpers that write records through Seed.save, wait for the agent server to log a refresh
 * post, add variable entry rows on a form and save the agent URL into the EPIC app parameters.
 */
package kd.epm.epic.formplugin.system;

import java.util.Collections;

import agentstub.AgentServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epic.formplugin.Seed;

/** Seeds for the system tests: records and the agent URL parameter. */
final class SystemSeed {
    private SystemSeed() {
    }

    static DynamicObject save(String entity, Object... kv) {
        return Seed.save(entity, kv);
    }

    /** An enabled, visible LLM service. */
    static DynamicObject service(String number, String url, String tags) {
        // The authtype is bearer only when a URL is given, otherwise null.
        return save("epic_service", "number", number, "name", number + "名", "modeltype", "0", "modelurl", url,
                "authtype", url == null ? null : "bearer", "modeltags", tags, "enable", "1", "isvisible", true);
    }

    /** Whether the agent received a refresh (the plug-ins post it on a pool thread). */
    static boolean refreshed(AgentServer agent) throws InterruptedException {
        // The check runs up to 100 times, 50 ms apart, so about five seconds, before giving up
        // with false.
        for (int i = 0; i < 100; i++) {
            if (agent.getRequests().contains("POST /api/model-config/refresh")) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static void addVars(BaseView view, String... vars) {
        for (String v : vars) {
            view.invokeOperation("newentry_var");
            // The new row is the last one, so its index is the entry count minus one.
            view.userSetValue("var", v, view.getModel().getEntryEntity("var_configs").size() - 1);
        }
    }

    static void agentUrl(String url) {
        EpicParamEnumHelper.saveValues(AppTypeEnum.EPIC.getId(), EpicParamEnum.EPIC_PARAMS.getNumber(),
                Collections.singletonMap(EpicParamEnum.AGENT_URL.getNumber(), url));
    }
}
