/*
 * Builds the shared dimension fixture and keeps the new ids in static fields for tests to import
 * statically. seed resets the host and saves the records in dependency order: model, types,
 * dimensions, view, then members parent first. save returns the new record's id. member saves one
 * epic_member under a parent after marking that parent as non-leaf. Each seed call overwrites the
 * fields, so tests call seed before reading them.
 */
package kd.epm.epic.formplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.Seed;

/**
 * Test input: type Account (with views) and Entity (without); model 体系一; public dimensions 科目
 * (Account, view 主视图 with A > A1, A2) and 组织 (Entity, no view: E > E1); model dimension 体系科目.
 */
final class DimSeed {
    static long model;
    static long account;
    static long dimAcc;
    static long dimOrg;
    static long dimModel;
    static long view;
    static long a;
    static long a1;
    static long e;

    private DimSeed() {
    }

    static long save(String entity, Object... kv) {
        return Seed.save(entity, kv).getLong("id");
    }

    /**
     * A parent id that is not in the store, such as 0, gives a root with level 1 and longnumber
     * equal to the number. Any child gets level 2 and the parent's longnumber plus ! plus its
     * number, so A1 under A gets A!A1. dseq is the number's hash code.
     */
    static long member(long dim, long view, String number, long parent) {
        DynamicObject p = Store.get("epic_member", parent);
        // The parent is saved as non-leaf before the child is created.
        if (p != null) {
            p.set("isleaf", false);
            Store.save("epic_member", p);
        }
        return save("epic_member", "number", number, "name", number + "名", "dimension", dim, "view", view,
                "parent", parent, "level", p == null ? 1 : 2, "dseq", number.hashCode(),
                "longnumber", p == null ? number : p.getString("longnumber") + "!" + number);
    }

    static void seed() {
        Host.reset();
        model = save("epbs_model", "number", "M1", "name", "体系一");
        account = save("epbs_dimtype", "number", "Account", "name", "科目", "showview", true);
        long entity = save("epbs_dimtype", "number", "Entity", "name", "组织", "showview", false);
        dimAcc = save("epic_dimension", "number", "Account", "name", "科目", "dimtype", account, "dseq", 1);
        dimOrg = save("epic_dimension", "number", "Entity", "name", "组织", "dimtype", entity, "dseq", 2);
        dimModel = save("epic_dimension", "number", "MA", "name", "体系科目", "dimtype", account, "model", model, "dseq", 3);
        view = save("epic_dimension_view", "number", "V1", "name", "主视图", "dimension", dimAcc);
        a = member(dimAcc, view, "A", 0);
        a1 = member(dimAcc, view, "A1", a);
        member(dimAcc, view, "A2", a);
        // Entity members pass view 0, since their type has showview false.
        e = member(dimOrg, 0, "E", 0);
        member(dimOrg, 0, "E1", e);
    }
}
