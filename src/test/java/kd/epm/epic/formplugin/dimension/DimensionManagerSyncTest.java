/*
 * Checks that the dimension manager can start a knowledge-base sync from a model node and from the
 * public node. A dimension saved under model 0 must appear in the documents sent for the public
 * sync.
 */
package kd.epm.epic.formplugin.dimension;

import static kd.epm.epic.formplugin.sync.ModelSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.epm.epic.formplugin.sync.ModelSeed;

class DimensionManagerSyncTest {

    @Test
    void syncsFromModelAndPublicNodes() throws Exception {
        ModelSeed.seed();
        // Model 0 is what ties this dimension to the public node, whose sync text must include "维度
        // YEAR 年度".
        save("epic_dimension", "number", "YEAR", "name", "年度", "model", 0L);
        BaseView page = Host.open("epic_dimension_manager");
        // The model node `m1` is focused before `syncs` runs the public-node steps against the
        // same page.
        page.clickTreeNode("dimtree", String.valueOf(m1));
        syncs(page, agent -> {
            page.clickTreeNode("dimtree", "public");
            page.invokeOperation("sync_dataset");
            assertEquals("同步知识库完成。", page.lastNotification());
            assertTrue(agent.documents("epic_semantic").toString().contains("维度 YEAR 年度"));
        });
    }
}
