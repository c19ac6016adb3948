/*
 * Before each indicator save commits, rebuilds its ref entry rows from the codes its formula
 * references, so lookups by ref.refnumber in IndicatorServiceHelper see current dependencies.
 */
package kd.epm.epic.business.indicator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 指标保存：按公式记录引用的指标编码（ref 分录）
 */
public class IndicatorSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject indicator : e.getDataEntities()) {
            DynamicObjectCollection refs = indicator.getDynamicObjectCollection("ref");
            // Cleared first so codes dropped from the formula leave no stale rows; a null formula
            // leaves the entry empty.
            refs.clear();
            for (String number : IndicatorServiceHelper.get().getCalcNumbers(indicator.getString("indicatorformula"))) {
                refs.addNew().set("refnumber", number);
            }
        }
    }
}
