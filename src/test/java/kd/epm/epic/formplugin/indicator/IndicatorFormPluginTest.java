/*
 * Tests the indicator edit form and the list's "new calculated" entry. Before every test
 * IndicatorSeed rebuilds the fixture; each test then opens A01, C01, C02 or a blank form. It
 * drives field changes, F7 pickers, entry buttons and operations, and checks combos, entry rows,
 * enabled states, notifications and stored data. The helpers read combo values, collect the
 * primary keys an F7 list shows, and build the selection rows that pickers hand back.
 */
package kd.epm.epic.formplugin.indicator;

import static kd.epm.epic.formplugin.indicator.IndicatorSeed.a01;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.c01;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.c02;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.entityDim;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.model;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.open;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.yearDim;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class IndicatorFormPluginTest {
    @BeforeEach
    void seed() {
        IndicatorSeed.seed();
    }

    /**
     * A combo that was never filled has null items, and that case becomes an empty list so it can
     * still be compared.
     */
    private static List<String> combo(BaseView v, String key) {
        List<ComboItem> items = ((ComboEdit) v.getControl(key)).getComboItems();
        return items == null ? Arrays.asList() : items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * A negative row means a header field such as datamodel, so no dimlist row is selected;
     * otherwise the row is selected first so the F7 opens for that row.
     */
    private static List<Object> f7Ids(BaseView v, String field, int row) {
        if (row >= 0) {
            v.selectRows("dimlist", row);
        }
        v.f7(field, row);
        BillList list = v.lastShownView().getControl("billlistap");
        return list.getRows().stream().map(o -> o.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Every row shares primary key 1L; only the number matters, because the form writes numbers
     * back.
     */
    private static ListSelectedRowCollection members(String... numbers) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String number : numbers) {
            ListSelectedRow row = new ListSelectedRow(1L);
            row.setNumber(number);
            rows.add(row);
        }
        return rows;
    }

    @Test
    void captionShowsNumber() {
        assertEquals("指标-A01", open(a01).getFormShowParameter().getCaption());
    }

    @Test
    void newCalcFromListOpensInCalcModeAndIsListedAfterClose() {
        ListView list = Host.openList("epic_indicator");
        list.clickItem("tblnewcalc");
        BaseView calc = list.lastShownView();
        // Type "2" marks a calculated indicator, the same value the seed uses for C01 and C02.
        assertEquals("2", calc.getModel().getValue("type"));
        calc.userSetValue("number", "C03");
        calc.userSetValue("name", "C03");
        calc.clickItem("bar_save");
        calc.close();
        assertEquals(5, list.getBillList().getRows().size());
    }

    @Test
    void referencedIndicatorLocksDataModel() {
        // A01 is referenced by C01's formula, so its data model is locked; C02 is referenced by no
        // formula.
        assertFalse(open(a01).isEnabled("datamodel"));
        assertTrue(open(c02).isEnabled("datamodel"));
    }

    @Test
    void combosFillFromModelOrCommonDims() {
        BaseView base = open(a01);
        // The metric combo holds only the fields flagged as metrics in the sales model, and
        // filterdim holds its three dimension fields.
        assertEquals(Arrays.asList("amount", "cost"), combo(base, "metric"));
        assertEquals(Arrays.asList("year", "period", "entity"), combo(base, "filterdim"));
        // C01 has no data model of its own, yet it gets the same three dimensions.
        assertEquals(Arrays.asList("year", "period", "entity"), combo(open(c01), "filterdim"));
    }

    @Test
    void dataModelChangeClearsDimsAndFilters() {
        BaseView v = open(a01);
        v.userSetValue("datamodel", null);
        assertEquals(0, v.getModel().getEntryRowCount("dimlist"));
        assertEquals(0, v.getModel().getEntryRowCount("filterlist"));
    }

    @Test
    void formulaChangeClearsDimsOnlyWhenNumbersChange() {
        BaseView v = open(c01);
        // The new formula still uses exactly A01 and A02, like C01's original "A01-A02", so the
        // three dim rows are kept; "A01*2" drops A02 and clears them.
        v.userSetValue("indicatorformula", "IF(A01>0,A01,A02)*2");
        assertEquals(3, v.getModel().getEntryRowCount("dimlist"));
        v.userSetValue("indicatorformula", "A01*2");
        assertEquals(0, v.getModel().getEntryRowCount("dimlist"));
    }

    @Test
    void filterDimChangeClearsFilterValue() {
        BaseView v = open(a01);
        // Filter row 0 was seeded as entity with "E01,E02"; switching its dimension to year
        // empties the value.
        v.userSetValue("filterdim", "year", 0);
        assertEquals("", v.getModel().getValue("filtervalue", 0));
    }

    @Test
    void formulaEditorGetsForbiddenNumbersAndSetsFormula() {
        BaseView v = open(a01);
        v.click("indicatorformula");
        assertEquals("epic_indicator_calc", v.lastShownParameter().getFormId());
        // The forbidden set is the indicator itself plus C01, whose formula uses A01, and C02,
        // whose formula uses C01; A02 is not included.
        assertEquals(new HashSet<>(Arrays.asList("A01", "C01", "C02")),
                new HashSet<>(v.lastShownParameter().<List<?>>getCustomParam("forbidden_fields")));
        v.lastShownForm().closeWithData("A02*2");
        assertEquals("A02*2", v.getModel().getValue("indicatorformula"));
    }

    @Test
    void dimAddOffersMissingDimsAndAddsRowsWithRefDim() {
        BaseView v = Host.open("epic_indicator");
        // Choosing a data model fills metric with its first metric field, "amount".
        v.userSetValue("datamodel", model);
        assertEquals("amount", v.getModel().getValue("metric"));
        v.clickItem("dim_add");
        BaseView picker = v.lastShownView();
        // The new form has no dim rows yet, so the picker offers all three dimension fields of the
        // model.
        assertEquals(3, picker.getModel().getEntryRowCount("entryentity"));
        // Rows 0 and 2 are year and entity; each added row takes its refdim from that field's
        // dimension.
        picker.selectRows("entryentity", 0, 2);
        picker.click("btnok");
        assertEquals(2, v.getModel().getEntryRowCount("dimlist"));
        assertEquals(yearDim, v.getModel().getValue("refdim_id", 0));
        assertEquals(entityDim, v.getModel().getValue("refdim_id", 1));
        // The second pick offers only period, the one dimension still missing.
        v.clickItem("dim_add");
        assertEquals("period", v.lastShownView().getModel().getValue("number", 0));
    }

    @Test
    void f7sAreLimited() {
        // "Other" belongs to model 1L, while the seeded dimensions use model 0L.
        IndicatorSeed.save("epic_dimension", "number", "Other", "name", "Other", "model", 1L);
        // For C01 the entity row's F7 lists only the Entity dimension; for A01 it lists the three
        // model-0 dimensions and leaves out Other.
        assertEquals(Arrays.asList(entityDim), f7Ids(open(c01), "refdim", 2));
        assertEquals(3, f7Ids(open(a01), "refdim", 2).size());
        // The model F7 lists only the enabled "sales" model and skips the disabled "off".
        assertEquals(Arrays.asList(model), f7Ids(open(a01), "datamodel", -1));
    }

    @Test
    void memberPickerWritesNumbersBack() {
        BaseView v = open(a01);
        v.selectRows("dimlist", 2);
        v.click("member");
        BillList picker = v.lastShownView().getControl("billlistap");
        // Row 2 is the entity row, so the picker lists its two members E01 and E02.
        assertEquals(2, picker.getRows().size());
        v.lastShownForm().closeWithData(members("E01", "E02"));
        // The numbers come back comma-joined; they are compared as a set because the test does not
        // fix their order.
        assertEquals(new HashSet<>(Arrays.asList("E01", "E02")),
                new HashSet<>(Arrays.asList(((String) v.getModel().getValue("member", 2)).split(","))));
        v.selectRows("filterlist", 0);
        v.click("filtervalue");
        v.lastShownForm().closeWithData(members("E02"));
        assertEquals("E02", v.getModel().getValue("filtervalue", 0));
    }

    @Test
    void memberPickerRejectsMissingFieldAndTooLong() {
        BaseView v = open(c01);
        // No filter row is selected, so the picker refuses to open and says so.
        v.click("filtervalue");
        assertEquals("请选择字段。", v.lastNotification());
        v.selectRows("dimlist", 2);
        v.click("member");
        // Each number has 6 characters, so 200 of them joined with 199 commas make 1399
        // characters, over the 1000 limit; the member cell stays empty.
        String[] many = new String[200];
        for (int i = 0; i < many.length; i++) {
            many[i] = String.format("M%05d", i);
        }
        v.lastShownForm().closeWithData(members(many));
        assertEquals("总长度不允许超过1000", v.lastNotification());
        assertEquals("", v.getModel().getValue("member", 2));
    }

    @Test
    void dimDeleteRemovesUnusedRowAndRefusesUsedOne() {
        BaseView v = open(a01);
        v.selectRows("dimlist", 2);
        v.clickItem("dim_del");
        // C01 still uses A01's entity dimension, so the delete is refused and all three rows
        // remain.
        assertEquals("维度entity已被计算指标C01使用，不能删除。", v.lastNotification());
        assertEquals(3, v.getModel().getEntryRowCount("dimlist"));
        BaseView unused = open(c02);
        unused.selectRows("dimlist", 1);
        unused.clickItem("dim_del");
        assertEquals(2, unused.getModel().getEntryRowCount("dimlist"));
        // Deleting C02's period row shifts entity up from index 2 to index 1.
        assertEquals("entity", unused.getModel().getValue("dimnumber", 1));
    }

    @Test
    void saveLocksNumberNewGivesFreshRecordAndQueryNeedsSavedIndicator() {
        BaseView v = Host.open("epic_indicator");
        // A blank form has no stored record yet, so the query is refused.
        v.invokeOperation("querydata");
        assertEquals("请先保存指标。", v.lastNotification());
        v.userSetValue("number", "B01");
        v.userSetValue("name", "B01");
        v.invokeOperation("save");
        // After the save the number becomes read-only.
        assertFalse(v.isEnabled("number"));
        assertEquals("B01", v.stored().getString("number"));
        // The new button resets the form to a fresh record: id 0, empty number, number editable
        // again, status ADDNEW.
        v.clickItem("bar_new");
        assertTrue(v.isEnabled("number"));
        assertEquals("", v.getModel().getValue("number"));
        assertEquals(0L, v.getModel().getValue("id"));
        assertEquals(OperationStatus.ADDNEW, v.getFormShowParameter().getStatus());
    }
}
