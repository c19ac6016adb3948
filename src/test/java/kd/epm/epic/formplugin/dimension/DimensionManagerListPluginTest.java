/*
 * Drives the dimension manager page through the stub host and checks what it shows and stores.
 * Each test seeds data with `seed`, opens a fresh page, then clicks tree nodes, buttons, searches,
 * hyperlinks and confirm dialogs. It then asserts on the lists, trees, focus, visibility,
 * notifications and records in `Store`. The private helpers read page state back: bill-list
 * numbers, member-tree numbers, the focused node of a tree, and the rows of the last downloaded
 * workbook. Tests use only the page opened in `open`, except the permission test, which opens new
 * pages after revoking rights.
 */
package kd.epm.epic.formplugin.dimension;

import static kd.epm.epic.formplugin.dimension.DimSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epbs.common.excelimport.POIUtils;

class DimensionManagerListPluginTest {
    private BaseView page;

    @BeforeEach
    void open() {
        // Seeding has to come before `Host.open`, because the page builds its trees from stored
        // data when it opens.
        seed();
        page = Host.open("epic_dimension_manager");
    }

    private List<String> rows(String list) {
        // Returns the `number` field of each row in the order the bill list holds them, so
        // assertions check order as well as content.
        return ((BillList) page.getControl(list)).getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private List<String> memberTree() {
        // Reads the entry rows behind the member tree; their entry order is the visible tree
        // order, which later tests rely on when they select rows by index.
        return page.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("number_tree")).collect(Collectors.toList());
    }

    private String focus(String tree) {
        // The node id is a string: a dimension or view id in decimal, or a fixed id such as
        // `public`, `#` or `0`.
        return ((TreeView) page.getControl(tree)).getTreeState().getFocusNodeId();
    }

    private List<String> exported() throws Exception {
        // Takes the most recent client action, which must be a `download` whose second element is
        // the file path; if the page issued no client action this index is -1 and the call throws.
        Object[] download = page.clientActions().get(page.clientActions().size() - 1);
        assertEquals("download", download[0]);
        List<String> rows = new ArrayList<>();
        // Both the stream and the workbook are closed by try-with-resources even when parsing
        // fails.
        try (InputStream in = POIUtils.openFile((String) download[1]); Workbook book = WorkbookFactory.create(in)) {
            // Each row becomes "column0/column2": the header gives `number/parent` and member A1
            // under A gives `A1/A`; a missing cell would print as the text `null`.
            book.getSheetAt(0).forEach(r -> rows.add(r.getCell(0) + "/" + r.getCell(2)));
        }
        return rows;
    }

    private void clickDim(long dim) {
        // Dimension tree nodes are keyed by the dimension id as a decimal string.
        page.clickTreeNode("dimtree", String.valueOf(dim));
    }

    @Test
    void openNeedsQueryPermissionOnDimensionAndMember() {
        // With only member rights revoked, opening is cancelled. Once dimension rights are revoked
        // as well, the dimension message is the one reported, so that check wins.
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_member");
        assertNull(Host.open("epic_dimension_manager"));
        assertEquals("无“维度成员”的“查询”权限，请联系管理员。", Host.lastCancelMessage());
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_dimension");
        assertNull(Host.open("epic_dimension_manager"));
        assertEquals("无“维度”的“查询”权限，请联系管理员。", Host.lastCancelMessage());
    }

    @Test
    void openShowsPublicAndModelNodesAndClicksTheFirst() {
        TreeView tree = page.getControl("dimtree");
        // The root's children come in this fixed order, public node first, then the seeded model.
        assertEquals(Arrays.asList("公共维度", "体系一"), tree.getNodes().get(0).getChildren().stream().map(n -> n.getText()).collect(Collectors.toList()));
        // Opening clicks the first child, so the public node is focused and its dimensions fill
        // `dimlist`.
        assertEquals("public", focus("dimtree"));
        assertEquals(Arrays.asList("Account", "Entity"), rows("dimlist"));
        assertTrue(page.isVisible("dimlist"));
    }

    @Test
    void modelOrPublicNodeListsItsDimensionsAndSetsButtons() {
        // A model node lists only that model's dimensions, allows sync and blocks adding; the
        // public node does the reverse.
        page.clickTreeNode("dimtree", String.valueOf(model));
        assertEquals(Arrays.asList("MA"), rows("dimlist"));
        assertFalse(page.isEnabled("btn_adddim"));
        assertTrue(page.isEnabled("btn_sync_data"));
        page.clickTreeNode("dimtree", "public");
        assertTrue(page.isEnabled("btn_adddim"));
        assertFalse(page.isEnabled("btn_sync_data") || page.isEnabled("btn_editdim"));
    }

    @Test
    void dimensionNodeShowsViewsMembersAndTypeColumns() {
        clickDim(dimAcc);
        // `dimAcc` has a seeded view, so the view tree focuses it. `dimOrg` has none and falls
        // back to node `0`.
        assertEquals(String.valueOf(view), focus("viewtree"));
        assertEquals(Arrays.asList("A", "A1", "A2"), memberTree());
        // Which type columns show depends on the dimension type: the account dimension gets
        // direction and data type, the entity dimension gets default currency.
        assertTrue(page.isEnabled("buttonpanel") && page.isVisible("drcrdirect_tree") && page.isVisible("datatype_tree"));
        assertFalse(page.isVisible("defcurrency_tree"));
        clickDim(dimOrg);
        assertEquals("0", focus("viewtree"));
        assertEquals(Arrays.asList("E", "E1"), memberTree());
        assertTrue(page.isVisible("defcurrency_tree"));
        assertFalse(page.isVisible("drcrdirect_tree") || page.isVisible("view_tree"));
        clickDim(dimModel);
        // The model's own dimension gets no member buttons and cannot be deleted.
        assertFalse(page.isEnabled("buttonpanel") || page.isEnabled("btn_deldim"));
    }

    @Test
    void largeViewIsPagedAndMemberNodeListsItsSubtree() throws Exception {
        // Adds one root B with 500 children: 3 seeded members plus 1 plus 500 gives 504 rows. At
        // that size the page shows the paged `memberlist` instead of the tree.
        long b = member(dimAcc, view, "B", 0);
        for (int i = 0; i < 500; i++) {
            member(dimAcc, view, "B" + i, b);
        }
        clickDim(dimAcc);
        assertTrue(page.isVisible("memberlist"));
        assertEquals(504, rows("memberlist").size());
        // A view-tree member node id is "viewId@memberId"; clicking it narrows the list to that
        // member's subtree.
        page.clickTreeNode("viewtree", view + "@" + a);
        assertEquals(Arrays.asList("A", "A1", "A2"), rows("memberlist"));
        List<IListColumn> columns = ((BillList) page.getControl("memberlist")).getColumns();
        // Column index 5 pins where the direction column sits among the list columns for an
        // account dimension.
        assertEquals("drcrdirect", columns.get(5).getListFieldKey());
        page.clickItem("btn_export");
        // Export follows the narrowed list, so only the A subtree is written.
        assertEquals(Arrays.asList("number/parent", "A/", "A1/A", "A2/A"), exported());
    }

    @Test
    void rootClickClearsBothLists() {
        clickDim(dimAcc);
        // `#` is the root node; clicking it empties the member tree and hides both lists.
        page.clickTreeNode("dimtree", "#");
        assertTrue(memberTree().isEmpty());
        assertFalse(page.isVisible("dimlist") || page.isVisible("memberlist") || page.isEnabled("btn_editdim"));
    }

    @Test
    void searchFocusesAndStepsThroughMatches() {
        // The search text matches `dimAcc` first, and then `dimModel`. A match is focused and
        // clicked, so its members load.
        page.search("searchap", "科目");
        assertEquals(String.valueOf(dimAcc), focus("dimtree"));
        assertEquals(Arrays.asList("A", "A1", "A2"), memberTree());
        page.click("searchnext");
        assertEquals(String.valueOf(dimModel), focus("dimtree"));
        // `searchbefore` steps back to the previous match rather than wrapping forward.
        page.click("searchbefore");
        assertEquals(String.valueOf(dimAcc), focus("dimtree"));
    }

    @Test
    void addDimensionRebuildsTreeFocusedOnIt() {
        page.click("btn_adddim");
        BaseView form = page.lastShownView();
        form.userSetValue("number", "New");
        form.userSetValue("name", "新维度");
        form.userSetValue("dimtype", account);
        form.clickItem("bar_save");
        // Closing the form is what makes the page rebuild its tree and focus the new dimension's
        // id.
        form.close();
        String id = String.valueOf(form.getModel().getDataEntity().getPkValue());
        assertEquals(id, focus("dimtree"));
        assertNotNull(((TreeView) page.getControl("dimtree")).findNode(id));
    }

    @Test
    void editDimensionNeedsOneAndShowsSaved() {
        // With nothing selected, editing stops at a notification and opens no form.
        page.click("btn_editdim");
        assertEquals("请选择维度", page.lastNotification());
        // The number hyperlink in `dimlist` opens the dimension directly, without a tree
        // selection.
        page.clickHyperlink("dimlist", "number", 0);
        assertEquals(dimAcc, page.lastShownView().getModel().getDataEntity().getLong("id"));
        clickDim(dimAcc);
        page.click("btn_editdim");
        BaseView form = page.lastShownView();
        // The edit form's caption is the dimension name followed by `维度`.
        assertEquals("科目维度", page.lastShownParameter().getCaption());
        form.userSetValue("name", "科目2");
        form.clickItem("bar_save");
        form.close();
        assertEquals("保存成功。", page.lastNotification());
        // After saving, the tree node text follows the new name.
        assertEquals("科目2", ((TreeView) page.getControl("dimtree")).findNode(String.valueOf(dimAcc)).getText());
    }

    @Test
    void deleteDimensionAlsoDeletesViewsAndMembers() {
        page.click("btn_deldim");
        assertEquals("请选择要删除的维度。", page.lastNotification());
        clickDim(dimAcc);
        page.click("btn_deldim");
        // Deletion asks for confirmation, naming the dimension, before anything is removed.
        assertTrue(page.lastConfirm().startsWith("删除维度“科目”"));
        page.answerConfirm(MessageBoxResult.Yes);
        assertEquals("删除成功。", page.lastNotification());
        assertNull(Store.get("epic_dimension", dimAcc));
        assertNull(Store.get("epic_dimension_view", view));
        // Deleting a dimension removes its views and members, while members of other dimensions,
        // such as `e`, stay.
        assertNull(Store.get("epic_member", a1));
        assertNotNull(Store.get("epic_member", e));
    }

    @Test
    void addMemberNeedsOneSelectedAndPrefills() {
        clickDim(dimAcc);
        page.clickItem("btn_add");
        // Adding needs exactly one selected row: none and two both stop with a notification.
        assertEquals("请选择一个成员。", page.lastNotification());
        page.selectRows("treeentryentity", 0, 1);
        page.clickItem("btn_add");
        assertEquals("只能选择一个成员。", page.lastNotification());
        page.selectRows("treeentryentity", 0);
        page.clickItem("btn_add");
        BaseView form = page.lastShownView();
        // The add form is prefilled with the current view, the dimension, and the selected row as
        // parent.
        assertEquals(view, form.getModel().getDataEntity().getLong("view_id"));
        assertEquals(dimAcc, form.getModel().getDataEntity().getLong("dimension_id"));
        assertEquals(a, form.getModel().getDataEntity().getLong("parent_id"));
        clickDim(dimOrg);
        page.selectRows("treeentryentity", 0);
        page.clickItem("btn_add");
        assertEquals(dimOrg, page.lastShownView().getModel().getDataEntity().getLong("dimension_id"));
        // `dimOrg` has no view, so the form's view value stays null.
        assertNull(page.lastShownView().getModel().getValue("view"));
    }

    /**
     * Opens the add form under the row at `parentRow`, fills number and name (name = number +
     * `名`), saves with the member save button and closes, which updates the page's tree.
     */
    private void addMember(int parentRow, String number) {
        page.selectRows("treeentryentity", parentRow);
        page.clickItem("btn_add");
        BaseView form = page.lastShownView();
        form.userSetValue("number", number);
        form.userSetValue("name", number + "名");
        form.clickItem("bar_save_member");
        form.close();
    }

    @Test
    void addedMembersTakeTheirPlaceInTheTreeAndGoWithTheirParent() {
        clickDim(dimAcc);
        // Row 1 is A1, so A11 goes under it and appears at row 2. A111 is then added under row 2
        // (A11).
        addMember(1, "A11");
        addMember(2, "A111");
        assertEquals(Arrays.asList("A", "A1", "A11", "A111", "A2"), memberTree());
        List<DynamicObject> rows = page.getModel().getEntryEntity("treeentryentity");
        // Levels count from the root A at 1, so A111 sits at 4 and A2 stays at 2.
        assertEquals(Arrays.asList(1, 2, 3, 4, 2), rows.stream().map(r -> r.getInt("level_tree")).collect(Collectors.toList()));
        assertTrue(rows.get(1).getBoolean("isgroupnode") && rows.get(2).getBoolean("isgroupnode"));
        page.selectRows("treeentryentity", 1);
        // Deleting A1 takes its new descendants A11 and A111 with it.
        page.clickItem("btn_delete");
        page.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("A", "A2"), memberTree());
    }

    @Test
    void deleteMembersAlsoDeletesSubordinates() {
        // A second view of the same dimension gets its own A and A1, so the test can show deletion
        // keeps to the current view.
        long v2 = save("epic_dimension_view", "number", "V2", "name", "副视图", "dimension", dimAcc);
        long other = member(dimAcc, v2, "A1", member(dimAcc, v2, "A", 0));
        clickDim(dimAcc);
        page.selectRows("treeentryentity", 0);
        page.clickItem("btn_delete");
        // The confirm text reports the count of selected rows, here 1, and warns that subordinates
        // go too.
        assertEquals("选中1条数据，确认删除选中成员及其所有下级成员吗？", page.lastConfirm());
        page.answerConfirm(MessageBoxResult.Yes);
        assertEquals("删除成功。", page.lastNotification());
        assertTrue(memberTree().isEmpty());
        assertNull(Store.get("epic_member", a1));
        assertNotNull(Store.get("epic_member", e));
        assertNotNull(Store.get("epic_member", other));
    }

    @Test
    void enableAndDisableMembers() {
        clickDim(dimAcc);
        page.selectRows("treeentryentity", 1);
        page.clickItem("btn_disable");
        assertEquals("禁用成功", page.lastNotification());
        // `enable` is stored as the strings `"0"` and `"1"`.
        assertEquals("0", Store.get("epic_member", a1).getString("enable"));
        page.selectRows("treeentryentity", 1);
        page.clickItem("btn_enable");
        assertEquals("启用成功", page.lastNotification());
        assertEquals("1", Store.get("epic_member", a1).getString("enable"));
        // another dimension, and the way back, start with nothing selected
        clickDim(dimOrg);
        // Right after switching dimension nothing is selected, so this disable acts on no rows.
        // Selecting E then disables only E.
        page.clickItem("btn_disable");
        page.selectRows("treeentryentity", 0);
        page.clickItem("btn_disable");
        clickDim(dimAcc);
        page.clickItem("btn_disable");
        // Only E ends up disabled, which proves the unselected clicks changed nothing.
        assertEquals(Arrays.asList("E"), QueryServiceHelper.query("epic_member", "number", new QFilter("enable", "=", "0").toArray())
                .stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void refreshRebuildsTheTree() {
        // Saved straight to the store, so the open page cannot know of it until refreshed.
        long added = save("epic_dimension", "number", "New", "name", "新维度", "dimtype", account, "dseq", 4);
        assertNull(page.<TreeView>getControl("dimtree").findNode(String.valueOf(added)));
        page.clickItem("btn_refresh");
        assertEquals("刷新成功。", page.lastNotification());
        assertEquals("新维度", page.<TreeView>getControl("dimtree").findNode(String.valueOf(added)).getText());
    }

    @Test
    void memberHyperlinkOpensItForEdit() {
        clickDim(dimAcc);
        // Row 1 of the member tree is A1; its hyperlink opens that member's form.
        page.clickHyperlink("treeentryentity", "number_tree", 1);
        assertEquals("A1", page.lastShownView().getModel().getValue("number"));
    }

    @Test
    void exportDownloadsTheSelectedMembersOrSaysWhy() throws Exception {
        page.clickItem("btn_export");
        // Export without a dimension stops at a notification.
        assertEquals("请选择维度", page.lastNotification());
        clickDim(dimAcc);
        page.selectRows("treeentryentity", 1);
        page.clickItem("btn_export");
        // Exporting with a row selected writes only that row.
        assertEquals(Arrays.asList("number/parent", "A1/A"), exported());
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_member");
        page.clickItem("btn_export");
        assertEquals("没有维度成员查询权限。", page.lastNotification());
        // After the page's own rights are revoked too, the download message replaces the
        // member-query one, so the download check runs first.
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_dimension_manager");
        page.clickItem("btn_export");
        assertEquals("没有下载权限。", page.lastNotification());
    }
}
