/*
 * Exercises the model sync manager, whose entryentity grid has one row for each model the current
 * user manages; a model with no managers, or one with app epic, is left out. Tests find a row by
 * modelid, select it and invoke sync_data for metadata or sync_dataset for the knowledge base.
 * They then read that row's cells and the page notification. Each test reseeds and starts an
 * AgentServer, whose URL is saved as the agent parameter, and stop shuts the server down
 * afterwards.
 */
package kd.epm.epic.formplugin.sync;

import static kd.epm.epic.formplugin.sync.ModelSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import agentstub.AgentServer;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EpicParamEnum;

class EpicModelSyncFormPluginTest {
    private BaseView page;
    /**
     * Server started fresh for each test and stopped in stop.
     */
    private AgentServer agent;

    @BeforeEach
    void open() throws Exception {
        ModelSeed.seed();
        agent = startAgent();
        page = Host.open("epic_model_sync_manager");
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    /**
     * Scans the grid for the row whose modelid equals the given id as a Long and returns -1 when
     * it is absent, which the row(...) < 0 check relies on.
     */
    private int row(long modelId) {
        for (int i = 0; i < page.getModel().getEntryEntity("entryentity").size(); i++) {
            if (Long.valueOf(modelId).equals(page.getModel().getValue("modelid", i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads one cell of the model's row; a missing model makes the index -1.
     */
    private Object cell(String field, long modelId) {
        return page.getModel().getValue(field, row(modelId));
    }

    /**
     * The operations act on the selected rows, so the row is selected first.
     */
    private void sync(String op, long modelId) {
        page.selectRows("entryentity", row(modelId));
        page.invokeOperation(op);
    }

    @Test
    void listsManagedModelsAndTheirChanges() throws Exception {
        // Saved without a managers entry, unlike model(...), so the current user does not manage
        // it.
        long unmanaged = save("epbs_model", "number", "M3", "name", "体系三", "srcappnum", "emr");
        // Managed by the current user but with app epic, so it is excluded as well.
        long otherApp = model("M4", "体系四", "epic");
        assertEquals("体系二", cell("modelname", m2));
        assertEquals("emr", cell("apptype", m1));
        sync("sync_data", m1);
        // After a metadata sync, the change flag reads "0"; M2 was never synced and has no value.
        assertEquals("0", cell("haschange", m1));
        assertNull(cell("haschange", m2));
        assertTrue(row(unmanaged) < 0 && row(otherApp) < 0);
        // A short pause separates the sync from the catalog edit in time before the change flag is
        // checked.
        Thread.sleep(5);
        BaseView templates = Host.open("epic_template_manager");
        templates.clickTreeNode("dimtree", String.valueOf(catalog));
        templates.click("btn_editdim");
        templates.lastShownView().userSetValue("name", "财务二");
        templates.lastShownView().clickItem("bar_save");
        // Refresh recomputes the flags; the catalog edit under M1 turns its flag to "1".
        page.clickItem("btn_refresh");
        assertEquals("1", cell("haschange", m1));
    }

    @Test
    void syncMetadataOfSelectedRows() {
        // With no row selected, the operation is refused.
        page.invokeOperation("sync_data");
        assertEquals("请选择需要同步的体系。", page.lastNotification());
        sync("sync_data", m1);
        assertEquals("同步元数据完成。", page.lastNotification());
        assertEquals("1", cell("syncdatastatus", m1));
        assertEquals("admin", cell("creator", m1));
        // syncinfo summarises the counts, and the seed gives M1 one member.
        assertTrue(((String) cell("syncinfo", m1)).contains("成员 1 个"));
        // Each synced member record is marked with status "1".
        assertEquals("1", Store.get("epic_member", member).getString("syncstatus"));
    }

    @Test
    void syncKnowledgeBaseOfSelectedRows() throws Exception {
        // The knowledge base sync is refused for a model whose metadata has not been synced.
        sync("sync_dataset", m2);
        assertEquals("体系“体系二”尚未同步元数据，请同步元数据后再同步知识库。", page.lastNotification());
        sync("sync_data", m1);
        sync("sync_dataset", m1);
        assertEquals("同步知识库完成。", page.lastNotification());
        assertEquals("1", cell("syncstatus", m1));
        // Documents reach the AgentServer under epic_semantic: one for each data model naming its
        // domain and one for each template member naming its catalog.
        String docs = agent.documents("epic_semantic").toString();
        assertTrue(docs.contains("数据模型 PL 利润表；业务域：财务域") && docs.contains("模版成员 T1 收入；分类：财务"));
        // After the data model is deleted, a resync drops its document.
        Store.delete("epic_bizmodel", bizModel);
        sync("sync_dataset", m1);
        assertFalse(agent.documents("epic_semantic").toString().contains("利润表"));
    }

    @Test
    void knowledgeSyncFailsWithoutAReachableAgent() throws Exception {
        sync("sync_data", m1);
        // Saving an empty parameter map removes the agent URL.
        EpicParamEnumHelper.saveValues(AppTypeEnum.EPIC.getId(), EpicParamEnum.EPIC_PARAMS.getNumber(), Collections.emptyMap());
        sync("sync_dataset", m1);
        assertEquals("未配置智能体服务地址。", page.lastNotification());
        // Starts and stops a second server, which saves a URL with nothing listening, so the next
        // sync fails to connect.
        startAgent().stop();
        sync("sync_dataset", m1);
        String reason = page.lastNotification();
        assertTrue(reason.startsWith("连接智能体服务失败"));
        // The failure is stored: after a refresh, syncstatus is "0" and syncinfo holds the same
        // reason as the notification.
        page.clickItem("btn_refresh");
        assertEquals("0", cell("syncstatus", m1));
        assertEquals(reason, cell("syncinfo", m1));
    }
}
