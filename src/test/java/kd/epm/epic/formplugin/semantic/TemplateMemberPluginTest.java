/*
 * Drives the template manager page through Host against data from ModelSeed.seed. The dimtree
 * shows a public node and one node for each model that owns a catalog. Clicking a model lists its
 * catalogs in dimlist, and clicking a catalog switches to memberlist with a path label. Toolbar
 * buttons add, edit, delete, refresh and sync catalogs. Each test reseeds and reopens the page in
 * open, so no state carries over, and ids such as m1 and catalog are read from ModelSeed's static
 * fields after that reset.
 */
package kd.epm.epic.formplugin.semantic;

import static kd.epm.epic.formplugin.sync.ModelSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.sync.ModelSeed;

class TemplateMemberPluginTest {
    /**
     * Page under test, reopened before every test so focus and selection start from the defaults.
     */
    private BaseView page;

    @BeforeEach
    void open() {
        ModelSeed.seed();
        page = Host.open("epic_template_manager");
    }

    /**
     * Returns the name column of every row in the named BillList in display order, so asserts
     * compare whole lists and not just counts.
     */
    private List<String> rows(String list) {
        return ((BillList) page.getControl(list)).getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    private TreeView tree() {
        return page.getControl("dimtree");
    }

    @Test
    void openShowsPublicAndModelNodesAndClicksTheFirst() {
        // M2 owns no catalog in the seed and gets no node here, so only the public node and 体系一
        // appear; refreshShowsNewCatalogs adds one, and 体系二 becomes the third child.
        List<String> nodes = tree().getNodes().get(0).getChildren().stream().map(n -> n.getText()).collect(Collectors.toList());
        assertEquals(Arrays.asList("公共", "体系一"), nodes);
        // Opening focuses the first node and lists its catalogs; 通用 is seeded with model 0, which
        // places it under the public node.
        assertEquals("public", tree().getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("通用"), rows("dimlist"));
        // The member list stays hidden until a catalog node is clicked.
        assertFalse(page.isVisible("memberlist"));
    }

    @Test
    void modelNodeListsItsCatalogsAndEnablesSync() {
        // Model nodes use the model id as their node id.
        page.clickTreeNode("dimtree", String.valueOf(m1));
        assertEquals(Arrays.asList("财务"), rows("dimlist"));
        assertTrue(page.isEnabled("btn_sync_data") && page.isEnabled("btn_sync_dataset"));
        // The sync buttons are disabled again once a non-model node is focused.
        page.clickTreeNode("dimtree", "public");
        assertFalse(page.isEnabled("btn_sync_data"));
    }

    @Test
    void catalogNodeListsItsMembersWithPath() {
        page.clickTreeNode("dimtree", String.valueOf(catalog));
        assertTrue(page.isVisible("memberlist"));
        assertFalse(page.isVisible("dimlist"));
        assertEquals(Arrays.asList("收入"), rows("memberlist"));
        // The label joins the model name and the catalog name with " / ".
        assertEquals("体系一 / 财务", ((Label) page.getControl("membername")).getText());
    }

    @Test
    void searchFocusesMatchesAndSteps() {
        // A second catalog whose name also contains 财务, with dseq 3 against C1's 1; the search
        // first lands on C1, and searchnext steps to this one.
        long second = save("epic_templatecatalog", "number", "C2", "name", "财务报表", "model", m1, "dseq", 3);
        // The tree was built when the page opened, before this save, so a refresh is needed for
        // the search to see the new catalog.
        page.clickItem("btn_refresh");
        page.search("searchap", "财务");
        assertEquals(String.valueOf(catalog), tree().getTreeState().getFocusNodeId());
        page.click("searchnext");
        assertEquals(String.valueOf(second), tree().getTreeState().getFocusNodeId());
        assertEquals("体系一 / 财务报表", ((Label) page.getControl("membername")).getText());
    }

    @Test
    void addCatalogFocusesItAfterSave() {
        page.click("btn_adddim");
        // btn_adddim opens the catalog form, which becomes the last shown view.
        BaseView form = page.lastShownView();
        form.userSetValue("number", "C9");
        form.userSetValue("name", "新分类");
        form.userSetValue("model", m1);
        form.clickItem("bar_save");
        // Closing the form returns to the manager, which focuses the new catalog; its id is read
        // back from the tree focus.
        form.invokeOperation("close");
        String id = tree().getTreeState().getFocusNodeId();
        assertEquals("新分类", Store.get("epic_templatecatalog", Long.parseLong(id)).getString("name"));
        assertTrue(page.isVisible("memberlist"));
    }

    @Test
    void editCatalogNeedsOneSelectedAndReportsSave() {
        // With no catalog selected, edit is refused with a notification.
        page.click("btn_editdim");
        assertEquals("请选择分类", page.lastNotification());
        page.clickTreeNode("dimtree", String.valueOf(catalog));
        page.click("btn_editdim");
        BaseView form = page.lastShownView();
        form.userSetValue("name", "财务二");
        form.clickItem("bar_save");
        form.invokeOperation("close");
        assertEquals("保存成功。", page.lastNotification());
        // After the form closes, the tree node text reflects the saved name.
        assertEquals("财务二", tree().findNode(String.valueOf(catalog)).getText());
    }

    @Test
    void deleteCatalogDeletesItsMembers() {
        page.click("btn_deldim");
        assertEquals("请选择要删除的数据。", page.lastNotification());
        page.clickTreeNode("dimtree", String.valueOf(catalog));
        page.click("btn_deldim");
        // The confirmation names the catalog being deleted, and nothing is removed until it is
        // answered.
        assertTrue(page.lastConfirm().contains("删除分类\"财务\""));
        page.answerConfirm(MessageBoxResult.Yes);
        assertEquals("删除成功。", page.lastNotification());
        assertNull(Store.get("epic_templatecatalog", catalog));
        // Deleting a catalog also removes the template members that reference it.
        assertNull(Store.get("epic_template_member", templateMember));
        assertNull(tree().findNode(String.valueOf(catalog)));
    }

    @Test
    void rootClickDropsTheSelectedCatalog() {
        page.clickTreeNode("dimtree", String.valueOf(catalog));
        // "#" is the root node id; clicking it drops the selected catalog, so delete asks for a
        // selection again and shows no confirmation.
        page.clickTreeNode("dimtree", "#");
        page.click("btn_deldim");
        assertEquals("请选择要删除的数据。", page.lastNotification());
        assertNull(page.lastConfirm());
    }

    @Test
    void refreshShowsNewCatalogs() {
        // Gives M2 its first catalog; after the refresh, 体系二 is the third child after 公共 and 体系一.
        save("epic_templatecatalog", "number", "C3", "name", "预算", "model", m2, "dseq", 1);
        page.clickItem("btn_refresh");
        assertEquals("体系二", tree().getNodes().get(0).getChildren().get(2).getText());
    }

    @Test
    void hyperlinksOpenCatalogAndMember() {
        page.clickTreeNode("dimtree", String.valueOf(m1));
        // The number cell of row 0 is a hyperlink that opens that catalog's form.
        page.clickHyperlink("dimlist", "number", 0);
        assertEquals("财务", page.lastShownView().getModel().getValue("name"));
        page.clickTreeNode("dimtree", String.valueOf(catalog));
        page.clickHyperlink("memberlist", "number", 0);
        // Members open in a new main tab.
        assertEquals(ShowType.MainNewTabPage, page.lastShownParameter().getOpenStyle().getShowType());
        assertEquals("收入", page.lastShownView().getModel().getValue("name"));
    }

    @Test
    void syncsFromAModelNodeOnly() throws Exception {
        // Right after open, focus is on the public node and not on a model, so sync is refused.
        page.invokeOperation("sync_data");
        assertEquals("请选择体系节点。", page.lastNotification());
        page.clickTreeNode("dimtree", String.valueOf(m1));
        // syncs runs both syncs against a fresh AgentServer and then stops it; the empty consumer
        // adds no further checks.
        syncs(page, agent -> { });
    }

    @Test
    void syncOfAnUnknownModelFails() {
        page.clickTreeNode("dimtree", String.valueOf(m1));
        // Deleting the model record after its node is focused makes the sync fail with a message
        // that carries the raw id.
        Store.delete("epbs_model", m1);
        page.invokeOperation("sync_data");
        assertEquals("体系（" + m1 + "）不存在。", page.lastNotification());
    }

    @Test
    void memberListOpensAndLists() {
        // Opened on its own, the member list shows the one seeded template member.
        List<String> names = ((BillList) Host.openList("epic_template_member").getControl("billlistap")).getRows().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(Arrays.asList("T1"), names);
    }
}
