/*
 * Tests the epic_bizmodel_manager page over ModelSeed data plus one extra business model, BS, in
 * model m1. It covers the permission checks on open, the tree of model and domain nodes, filtering
 * the list by tree node and by search, refresh, opening a row by hyperlink, and the sync
 * operation. rows returns the name column of bizmodellist in display order, and tree returns the
 * bizmodeltree control.
 */
package kd.epm.epic.formplugin.bizmodel;

import static kd.epm.epic.formplugin.sync.ModelSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Host;
import kd.epm.epic.formplugin.sync.ModelSeed;

class ModelManagerListPluginTest {
    private BaseView page;

    @BeforeEach
    void open() {
        ModelSeed.seed();
        // BS is saved with no business domain, and the domain-node test expects it to drop out of
        // the list.
        save("epic_bizmodel", "number", "BS", "name", "资产负债表", "model", m1, "dseq", 2);
        page = Host.open("epic_bizmodel_manager");
    }

    private List<String> rows() {
        return ((BillList) page.getControl("bizmodellist")).getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    private TreeView tree() {
        return page.getControl("bizmodeltree");
    }

    @Test
    void refusesToOpenWithoutQueryPermission() {
        // Revoking only the model permission blocks opening with the 数据模型 message. After
        // epic_businessdomain is revoked as well, the 业务模型 message is the one reported.
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_bizmodel");
        assertNull(Host.open("epic_bizmodel_manager"));
        assertEquals("无“数据模型”的“查询”权限，请联系管理员。", Host.lastCancelMessage());
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_businessdomain");
        assertNull(Host.open("epic_bizmodel_manager"));
        assertEquals("无“业务模型”的“查询”权限，请联系管理员。", Host.lastCancelMessage());
    }

    @Test
    void openBuildsTheTreeAndClicksTheFirstModel() {
        // The root's first child is the model 体系一, and its first child is the domain 财务域. With the
        // model node selected on open, the list holds both records and data sync is enabled.
        assertEquals("体系一", tree().getNodes().get(0).getChildren().get(0).getText());
        assertEquals("财务域", tree().getNodes().get(0).getChildren().get(0).getChildren().get(0).getText());
        assertEquals(Arrays.asList("利润表", "资产负债表"), rows());
        assertTrue(page.isEnabled("btn_sync_data"));
    }

    @Test
    void domainNodeFiltersTheList() {
        page.clickTreeNode("bizmodeltree", String.valueOf(domain));
        assertEquals(Arrays.asList("利润表"), rows());
        // When a domain node is selected, the dataset sync button is disabled.
        assertFalse(page.isEnabled("btn_sync_dataset"));
    }

    @Test
    void searchFocusesTheMatch() {
        page.search("searchap", "财务");
        // Searching matches the domain name and moves tree focus to its node, which also filters
        // the list.
        assertEquals(String.valueOf(domain), tree().getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("利润表"), rows());
    }

    @Test
    void refreshReportsSuccess() {
        // Refresh must rebuild the tree to show a domain saved after opening, which gives 体系一 two
        // domain children.
        save("epic_businessdomain", "number", "HR", "name", "人力域", "model", m1, "dseq", 2);
        page.clickItem("btn_refresh");
        assertEquals("刷新成功。", page.lastNotification());
        assertEquals(2, tree().getNodes().get(0).getChildren().get(0).getChildren().size());
    }

    @Test
    void hyperlinkOpensTheModelInView() {
        // Row 0 is 利润表, by the order checked on open.
        page.clickHyperlink("bizmodellist", "number", 0);
        assertEquals(OperationStatus.VIEW, page.lastShownParameter().getStatus());
        assertEquals("利润表", page.lastShownView().getModel().getValue("name"));
    }

    @Test
    void syncsFromTheModelNode() throws Exception {
        // The no-op lambda adds nothing to the shared sync check that syncs runs from the model
        // node selected on open.
        syncs(page, agent -> { });
    }

    @Test
    void syncNeedsAModelNode() {
        page.clickTreeNode("bizmodeltree", String.valueOf(domain));
        // Invoking sync_data directly while a domain node is selected must be refused with a
        // request to pick a model node.
        page.invokeOperation("sync_data");
        assertEquals("请选择体系节点。", page.lastNotification());
    }
}
