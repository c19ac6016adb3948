/*
 * Builds the shared fixture for the indicator tests. seed resets the host, creates the three
 * dimensions with their members, the sales model and its emr_bizmodel twin, the fact rows, and the
 * four indicators. Their ids go into static fields that the tests read, so seed has to run first
 * in each test. open then shows a stored indicator in edit mode.
 */
package kd.epm.epic.formplugin.indicator;

import java.math.BigDecimal;

import kd.bos.bill.OperationStatus;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.Seed;

/**
 * Test input: dimensions Year/Period/Entity with members, the business model "sales" (fields year,
 * period, entity, amount, cost) with its data for FY2023/FY2024 (M1, M2) and Y2024 M12 = 500, Y2025 Mm = 100 m
 * (E01; periods M1..M12 in dseq order), indicators A01 (sum amount),
 * A02 (sum cost), C01 = A01-A02 and C02 = IF(A02=0,0,C01/A02).
 */
final class IndicatorSeed {
    /**
     * Set anew by every seed call; the Period dimension's id is kept only locally.
     */
    static long yearDim;
    static long entityDim;
    static long model;
    static long a01;
    static long a02;
    static long c01;
    static long c02;

    private IndicatorSeed() {
    }

    /**
     * The arguments alternate field name and value.
     */
    static DynamicObject save(String entity, Object... kv) {
        return Seed.save(entity, kv);
    }

    /**
     * Members come as number/name pairs, so their count must be even. Each member's dseq is its
     * 1-based pair index, e.g. M12 gets 12. Only Entity members are non-leaf. Each dimension also
     * gets a dimension type with the same number and is bound to model 0L.
     */
    private static long dim(String number, String... members) {
        long type = save("epbs_dimtype", "number", number, "name", number).getLong("id");
        long dim = save("epic_dimension", "number", number, "name", number, "dimtype", type, "model", 0L).getLong("id");
        for (int i = 0; i < members.length; i += 2) {
            save("epic_member", "number", members[i], "name", members[i + 1], "dimension", dim, "isleaf", !"Entity".equals(number),
                    "dseq", i / 2 + 1);
        }
        return dim;
    }

    static void seed() {
        Host.reset();
        yearDim = dim("Year", "FY2023", "2023年", "FY2024", "2024年");
        // Twelve number/name pairs: slots 0 and 1 hold "M1" and "1月", slots 22 and 23 hold "M12"
        // and "12月".
        String[] months = new String[24];
        for (int m = 1; m <= 12; m++) {
            months[2 * m - 2] = "M" + m;
            months[2 * m - 1] = m + "月";
        }
        long periodDim = dim("Period", months);
        entityDim = dim("Entity", "E01", "华东", "E02", "华南");
        DynamicObject bizModel = new DynamicObject(EntityMetadataCache.getDataEntityType("epic_bizmodel"));
        bizModel.set("number", "sales");
        bizModel.set("name", "销售");
        // Each field entry is number, name, metric flag, data type and dimension id; only amount
        // and cost are metrics, and they carry dimension 0L.
        Object[][] fields = {{"year", "年", false, "text", yearDim}, {"period", "期间", false, "text", periodDim},
                {"entity", "组织", false, "text", entityDim}, {"amount", "金额", true, "decimal", 0L}, {"cost", "成本", true, "decimal", 0L}};
        for (Object[] f : fields) {
            DynamicObject row = bizModel.getDynamicObjectCollection("fieldentry").addNew();
            row.set("fieldnumber", f[0]);
            row.set("fieldname", f[1]);
            row.set("ismetric", f[2]);
            row.set("datatype", f[3]);
            row.set("dimension", f[4]);
        }
        model = Store.save("epic_bizmodel", bizModel).getLong("id");
        // The emr_bizmodel record reuses the sales model's id, and a second, disabled model "off"
        // is added next to it.
        save("emr_bizmodel", "id", model, "number", "sales", "name", "销售", "enable", "1");
        save("emr_bizmodel", "number", "off", "name", "停用", "enable", "0");
        // Entry i goes to FY2023 when i<4, to M1 when i is even and to E01 when i%4<2; for example
        // i=5 is FY2024 M2 E01 with amount 132. Every cost is 10.
        int[] amounts = {100, 110, 50, 60, 120, 132, 40, 66};
        for (int i = 0; i < amounts.length; i++) {
            save("sales", "year", i < 4 ? "FY2023" : "FY2024", "period", i % 2 == 0 ? "M1" : "M2", "entity", i % 4 < 2 ? "E01" : "E02",
                    "amount", new BigDecimal(amounts[i]), "cost", BigDecimal.TEN);
        }
        // m=0 writes Y2024 M12 = 500 and m=1..12 write Y2025 Mm = 100·m, all for E01.
        for (int m = 0; m <= 12; m++) {
            save("sales", "year", m == 0 ? "Y2024" : "Y2025", "period", "M" + (m == 0 ? 12 : m), "entity", "E01",
                    "amount", new BigDecimal(m == 0 ? 500 : 100 * m), "cost", BigDecimal.TEN);
        }
        a01 = indicator("A01", "1", "amount", null);
        a02 = indicator("A02", "1", "cost", null);
        c01 = indicator("C01", "2", null, "A01-A02");
        c02 = indicator("C02", "2", null, "IF(A02=0,0,C01/A02)");
    }

    /**
     * Type "1" is a base indicator with a metric and the sales model; type "2" is a calculated one
     * with a formula and no model. Every indicator gets dim rows for year, period and entity, and
     * only A01 gets an entity filter. The record is saved through the save operation, and the id
     * it received is returned.
     */
    private static long indicator(String number, String type, String metric, String formula) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("epic_indicator"));
        o.set("number", number);
        o.set("name", number);
        o.set("type", type);
        o.set("metric", metric);
        o.set("indicatorformula", formula);
        o.set("datamodel", metric == null ? null : model);
        String[] dims = {"year", "period", "entity"};
        String[] names = {"年", "期间", "组织"};
        for (int i = 0; i < dims.length; i++) {
            DynamicObject row = o.getDynamicObjectCollection("dimlist").addNew();
            row.set("dimnumber", dims[i]);
            row.set("dimname", names[i]);
            // Store.all lists dimensions in creation order here, Year, Period, Entity, so index i
            // matches dims[i]; dimensions added later by a test come after these three.
            row.set("refdim", Store.all("epic_dimension").get(i).getLong("id"));
        }
        if ("A01".equals(number)) {
            DynamicObject filter = o.getDynamicObjectCollection("filterlist").addNew();
            filter.set("filterdim", "entity");
            filter.set("filtervalue", "E01,E02");
        }
        OperationServiceHelper.executeOperate("save", "epic_indicator", new DynamicObject[]{o}, OperateOption.create());
        return o.getLong("id");
    }

    /** Opens an indicator's edit form. */
    static BaseView open(long id) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epic_indicator");
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        return Host.open(p);
    }
}
