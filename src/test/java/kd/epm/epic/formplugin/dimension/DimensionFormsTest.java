/*
 * Tests the dimension manager's member import dialog, and the dimension and member forms and
 * lists, against DimSeed data. importDialog selects a dimension node, opens the import dialog,
 * sets the import type and a workbook file, and confirms. excel writes that workbook into a temp
 * directory, and member reads one epic_member by number. The rules checked are level and
 * longnumber taken from the parent, per-row error reports, updating existing numbers, the need for
 * an existing view, and read-only model-scoped records.
 */
package kd.epm.epic.formplugin.dimension;

import static kd.epm.epic.formplugin.dimension.DimSeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.Seed;

class DimensionFormsTest {
    @TempDir
    File dir;

    @BeforeEach
    void seedData() {
        seed();
    }

    private String excel(String... rows) throws Exception {
        return Seed.excel(new File(dir, "members.xlsx"), rows);
    }

    private BaseView importDialog(long dim, String importType, String file) {
        BaseView page = Host.open("epic_dimension_manager");
        page.clickTreeNode("dimtree", String.valueOf(dim));
        page.clickItem("btn_import");
        BaseView dialog = page.lastShownView();
        dialog.userSetValue("importtype", importType);
        dialog.userSetValue("fileurl", file);
        dialog.click("btnok");
        return dialog;
    }

    private DynamicObject member(String number) {
        return QueryServiceHelper.queryOne("epic_member", "id,name,level,longnumber,isleaf,parent,view",
                new QFilter("number", "=", number).toArray());
    }

    private BaseView open(String formId, long pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return Host.open(p);
    }

    @Test
    void importSavesMembersWithLevelAndLongNumberAndLogs() throws Exception {
        // C hangs under the seeded A1 (A!A1), and C1 hangs under C from the same file. So C1 gets
        // A!A1!C!C1 at level 4 with the selected dimension's view, and A1 stops being a leaf.
        BaseView dialog = importDialog(dimAcc, "add", excel("number,name,parent,drcrdirect", "C,收入,A1,1", "C1,主营,C,"));
        assertEquals("导入成功2条。", dialog.lastNotification());
        assertEquals("A!A1!C!C1", member("C1").getString("longnumber"));
        assertEquals(4, member("C1").getInt("level"));
        assertEquals(view, member("C1").getLong("view"));
        assertFalse(member("A1").getBoolean("isleaf"));
        // The import writes an operation log that names both imported numbers.
        assertTrue(Store.all("epbs_operationlog").stream().anyMatch(l -> "导入成员编码：C,C1。".equals(l.getString("description"))));
    }

    @Test
    void importReportsBadRowsAndSavesTheOthers() throws Exception {
        // Row numbers count the header as row 1. Rows 2 to 7 hold an empty number, an empty name,
        // an unknown parent X, a valid G, G again and the existing A. Only row 5 is saved, so the
        // first G keeps the name 好.
        BaseView dialog = importDialog(dimAcc, "add", excel("number,name,parent", ",无编码,", "D,,", "F,未知上级,X", "G,好,", "G,重复,", "A,已有,"));
        String message = dialog.lastNotification();
        assertTrue(message.startsWith("导入成功1条，失败5条"));
        assertTrue(message.contains("第2行：编码不能为空。") && message.contains("第3行：名称不能为空。"));
        assertTrue(message.contains("第4行：上级成员“X”不存在。") && message.contains("第6行：编码“G”重复。"));
        assertTrue(message.contains("第7行：成员“A”已存在。"));
        assertNull(member("F"));
        assertEquals("好", member("G").getString("name"));
    }

    @Test
    void importAddAndUpdateUpdatesExistingNumbers() throws Exception {
        // addandupdate renames A2 and moves it under A1, rebuilding its longnumber without
        // creating a second A2.
        importDialog(dimAcc, "addandupdate", excel("number,name,parent", "A2,新名称,A1"));
        assertEquals("新名称", member("A2").getString("name"));
        assertEquals("A!A1!A2", member("A2").getString("longnumber"));
        assertEquals(1, QueryServiceHelper.query("epic_member", "id", new QFilter("number", "=", "A2").toArray()).size());
    }

    @Test
    void importNeedsAViewThatExists() throws Exception {
        BaseView page = Host.open("epic_dimension_manager");
        // With the Entity dimension selected, the page refuses to import and asks for a view.
        page.clickTreeNode("dimtree", String.valueOf(dimOrg));
        page.clickItem("btn_import");
        assertEquals("请选择一个视图。", page.lastNotification());
        page.clickTreeNode("dimtree", String.valueOf(dimAcc));
        page.clickItem("btn_import");
        // The view is deleted after the dialog has opened, so only the check made at confirm time
        // can report it missing.
        Store.delete("epic_dimension_view", view);
        BaseView dialog = page.lastShownView();
        dialog.userSetValue("fileurl", excel("number,name,parent", "Z,新,"));
        dialog.click("btnok");
        assertEquals("视图不存在。", dialog.lastNotification());
    }

    @Test
    void dimensionFormLocksModelDimensions() {
        BaseView form = open("epic_dimension", dimModel);
        // A dimension tied to a model is read-only, with neither save nor the content panel
        // enabled, while a public dimension stays editable.
        assertFalse(form.isEnabled("bar_save") || form.isEnabled("conentpanel"));
        assertTrue(open("epic_dimension", dimAcc).isEnabled("bar_save"));
    }

    @Test
    void memberFormLocksModelMembersAndShowsTypeFields() {
        long m = save("epic_member", "number", "M", "name", "体系成员", "dimension", dimModel, "model", model);
        BaseView form = open("epic_member", m);
        // A member of the Account-type model dimension is locked and shows datatype and
        // drcrdirect. An Entity member is editable and shows defcurrency instead.
        assertFalse(form.isEnabled("flexpanelap1") || form.isEnabled("bar_save_member"));
        assertTrue(form.isVisible("datatype") && form.isVisible("drcrdirect") && !form.isVisible("defcurrency"));
        form = open("epic_member", e);
        assertTrue(form.isEnabled("bar_save_member") && form.isVisible("defcurrency"));
        assertFalse(form.isVisible("drcrdirect") || form.isVisible("datatype"));
    }

    @Test
    void dimensionAndMemberListsShowTheirRows() {
        List<String> dims = ((BillList) Host.openList("epic_dimension").getControl("billlistap")).getRows().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(Arrays.asList("Account", "Entity", "MA"), dims);
        // All five seeded members appear: A, A1, A2, E and E1.
        assertEquals(5, ((BillList) Host.openList("epic_member").getControl("billlistap")).getRows().size());
    }
}
