/*
 * Tests the trial calculation form epic_indicator_querydata, which receives the indicator id as a
 * custom parameter. The query helper sets which dimension rows are output and which year and
 * period members apply. It chooses value types, runs the query operation and flattens each
 * datalist row to "dim1|value|…". Every expected number can be traced to the fact rows written by
 * IndicatorSeed.
 */
package kd.epm.epic.formplugin.indicator;

import static kd.epm.epic.formplugin.indicator.IndicatorSeed.a01;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.c01;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.c02;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;

class IndicatorQueryFormPluginTest {
    @BeforeEach
    void seed() {
        IndicatorSeed.seed();
    }

    /**
     * Passing null opens the form with no indicator chosen yet.
     */
    private static BaseView open(Long indicatorId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_indicator_querydata");
        p.setCustomParam("indicatorId", indicatorId);
        return Host.open(p);
    }

    /** Runs the trial calculation over entity rows for the given year and period members. */
    private static List<String> query(BaseView v, String year, String period, String valueTypes) {
        // Marking the entity row as output groups results per entity; an empty member string
        // leaves year or period unrestricted.
        v.userSetValue("isoutput", true, 2);
        v.userSetValue("members", year, 0);
        v.userSetValue("members", period, 1);
        v.userSetValue("valuetypes", valueTypes);
        v.invokeOperation("query");
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : v.getModel().getEntryEntity("datalist")) {
            // dim1 holds the first output dimension's "number name" text, followed by one column
            // per requested value type in the given order.
            StringBuilder s = new StringBuilder(row.getString("dim1"));
            for (String type : valueTypes.split(",")) {
                s.append('|').append(row.getString(type));
            }
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    void opensWithCaptionAndDimsAndResetsOnIndicatorChange() {
        BaseView v = open(a01);
        assertEquals("试计算-A01", v.getFormShowParameter().getCaption());
        assertEquals("entity", v.getModel().getValue("dimnumber", 2));
        // Changing the indicator reloads its three dim rows and drops member choices made before.
        v.userSetValue("members", "E01", 2);
        v.userSetValue("indicator", c01);
        assertEquals(3, v.getModel().getEntryRowCount("dimlist"));
        assertEquals("", v.getModel().getValue("members", 2));
    }

    @Test
    void queryGivesSumsYearOnYearAndPeriodOnPeriod() {
        BaseView v = open(a01);
        // For E01, FY2024 M2 is 132 and FY2023 M2 is 110, so the year-on-year change is 22 and the
        // rate is 132/110-1 = 20.00%; the change from M1 is 132-120 = 12. For E02 the figures are
        // 66 against 60 (10.00%) and 66-40 = 26.
        assertEquals(Arrays.asList("E01 华东|132|110|20.00%|12", "E02 华南|66|60|10.00%|26"),
                query(v, "FY2024", "M2", "original,epm_yoy_value,epm_yoy_rate,epm_qoq_amount"));
        assertEquals("试计算成功。", v.lastNotification());
        EntryGrid grid = v.getControl("datalist");
        assertEquals("组织", grid.getColumnProperty("dim1", "header").toString());
        assertEquals("同比增长率", grid.getColumnProperty("epm_yoy_rate", "header").toString());
        // The seed has no FY2020 data, so the result is empty and the form reports that nothing
        // matched.
        assertEquals(Arrays.asList(), query(v, "FY2020", "M2", "original"));
        assertEquals("没有符合条件的数据。", v.lastNotification());
    }

    @Test
    void calcIndicatorsEvaluateFormulaOverSources() {
        // C01 = A01 - A02 (cost 10 a cell); C02 = IF(A02=0,0,C01/A02); a year gives both periods
        assertEquals(Arrays.asList("E01 华东|232|190", "E02 华南|86|90"), query(open(c01), "FY2024", "", "original,epm_yoy_value"));
        // C02 divides C01 by A02, and A02 is 2×10 = 20 per entity in FY2024: 232/20 = 11.6 and
        // 86/20 = 4.3.
        assertEquals(Arrays.asList("E01 华东|11.6", "E02 华南|4.3"), query(open(c02), "FY2024", "", "original"));
    }

    @Test
    void periodOnlyMembersAndFirstPeriodCompareAcrossYears() {
        // periods follow the members' dseq: M1 follows last year's M12, M2 follows M1, M10 follows M9
        BaseView v = open(a01);
        // Period is also an output, so rows split by period; they come in text order (M1, M10,
        // M11, M12, M2, …), which is why indices 0, 4 and 1 pick M1, M2 and M10.
        v.userSetValue("isoutput", true, 1);
        List<String> rows = query(v, "Y2025", "", "original,epm_qoq_amount,epm_qoq_rate");
        // Y2025 M1 is 100 against Y2024 M12 at 500, giving -400 and -80.00%; M2 is 200-100 = 100
        // and 100.00%; M10 is 1000-900 = 100 and 11.11%.
        assertEquals(Arrays.asList("M1 1月|100|-400|-80.00%", "M2 2月|200|100|100.00%", "M10 10月|1000|100|11.11%"),
                Arrays.asList(rows.get(0), rows.get(4), rows.get(1)));
        // With no year chosen, M2 adds up every year: E01 gets 110+132+200 = 442 and E02 gets
        // 60+66 = 126.
        assertEquals(Arrays.asList("E01 华东|442", "E02 华南|126"), query(open(a01), "", "M2", "original"));
    }

    @Test
    void memberPickerUsesChosenIndicator() {
        BaseView v = open(null);
        v.userSetValue("indicator", a01);
        v.selectRows("dimlist", 2);
        v.click("members");
        assertEquals("epic_memberf7", v.lastShownParameter().getFormId());
        BaseView picker = v.lastShownView();
        List<String> listed = new ArrayList<>();
        // The picker lists the members of the Entity dimension of the indicator chosen after
        // opening.
        picker.<BillList>getControl("billlistap").getRows().forEach(r -> listed.add(r.getString("number")));
        assertEquals(Arrays.asList("E01", "E02"), listed);
        picker.selectRows("billlistap", 1);
        // Closing with null data still writes back the row selected in the list.
        picker.closeWithData(null);
        assertEquals("E02", v.getModel().getValue("members", 2));
    }
}
