package kd.epm.epic.formplugin.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.function.Consumer;

import agentstub.AgentServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epic.formplugin.Seed;

/**
 * Test input: models managed by the current user: M1 (体系一, EMR) with dimension D1 and member A1,
 * domain 财务域 with data model 利润表, catalog 财务 with template member 收入, the public catalog 通用,
 * and M2 (体系二, CM) with nothing.
 */
public final class ModelSeed {
    public static long m1;
    public static long m2;
    public static long member;
    public static long domain;
    public static long bizModel;
    public static long catalog;
    public static long templateMember;

    private ModelSeed() {
    }

    public static long save(String entity, Object... kv) {
        return Seed.save(entity, kv).getLong("id");
    }

    static long model(String number, String name, String app) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("epbs_model"));
        o.set("number", number);
        o.set("shownumber", number);
        o.set("name", name);
        o.set("srcappnum", app);
        o.getDynamicObjectCollection("managers").addNew().set("user", RequestContext.get().getCurrUserId());
        return Store.save("epbs_model", o).getLong("id");
    }

    public static void seed() {
        Host.reset();
        m1 = model("M1", "体系一", "emr");
        m2 = model("M2", "体系二", "cm");
        long dim = save("epic_dimension", "number", "D1", "name", "科目", "model", m1);
        member = save("epic_member", "number", "A1", "name", "收入", "dimension", dim, "model", m1);
        domain = save("epic_businessdomain", "number", "FIN", "name", "财务域", "model", m1, "dseq", 1);
        bizModel = save("epic_bizmodel", "number", "PL", "name", "利润表", "businessdomain", domain, "model", m1, "dseq", 1);
        catalog = save("epic_templatecatalog", "number", "C1", "name", "财务", "model", m1, "dseq", 1);
        save("epic_templatecatalog", "number", "C0", "name", "通用", "model", 0L, "dseq", 2);
        templateMember = save("epic_template_member", "number", "T1", "name", "收入", "templatecatalog", catalog);
    }

    /** Starts the agent stand-in on a free port and points the agent URL parameter at it. */
    public static AgentServer startAgent() throws Exception {
        AgentServer agent = AgentServer.start(0);
        EpicParamEnumHelper.saveValues(AppTypeEnum.EPIC.getId(), EpicParamEnum.EPIC_PARAMS.getNumber(),
                Collections.singletonMap(EpicParamEnum.AGENT_URL.getNumber(), agent.getUrl()));
        return agent;
    }

    /** Runs the page's metadata and knowledge-base syncs against the agent stand-in, then {@code more}. */
    public static void syncs(BaseView page, Consumer<AgentServer> more) throws Exception {
        AgentServer agent = startAgent();
        try {
            page.invokeOperation("sync_data");
            assertEquals("同步元数据完成。", page.lastNotification());
            page.invokeOperation("sync_dataset");
            assertEquals("同步知识库完成。", page.lastNotification());
            more.accept(agent);
        } finally {
            agent.stop();
        }
    }
}
