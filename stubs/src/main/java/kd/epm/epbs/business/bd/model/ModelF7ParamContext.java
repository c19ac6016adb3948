package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the base library's model F7 context: the epbs_model rows offered, computed when asked. */
public class ModelF7ParamContext {
    private boolean onlyManager;

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    /** The ids of epbs_model; with onlyManager, those whose "managers" entry holds the current user. */
    public Collection<Long> getLimitedModelIds() {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject model : Store.all("epbs_model")) {
            boolean manages = !onlyManager || model.getDynamicObjectCollection("managers").stream()
                    .anyMatch(row -> row.getLong("user") == userId);
            if (manages) {
                ids.add(model.getLong("id"));
            }
        }
        return ids;
    }
}
