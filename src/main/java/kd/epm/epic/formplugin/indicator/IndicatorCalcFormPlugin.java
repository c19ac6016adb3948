/*
 * Sets up the indicator calculation form. It builds a dynamic tree over enabled "epic_indicator"
 * records, reading id, number and name and showing each node as number plus name. It offers IF as
 * the only query function.
 */
package kd.epm.epic.formplugin.indicator;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epic.common.enums.EpicQueryFuncsEnum;
import kd.epm.epic.formplugin.template.EpicCalcFormPlugin;

public class IndicatorCalcFormPlugin extends EpicCalcFormPlugin {
    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        DynamicTreeContext dynamicTreeContext = new DynamicTreeContext("epic_indicator");
        dynamicTreeContext.setSelectFields("id,number,name");
        dynamicTreeContext.addFilter(new QFilter("enable", "=", true));
        dynamicTreeContext.setShowTypeEnum(ShowTypeEnum.NUMNAME);
        return dynamicTreeContext;
    }

    @Override
    protected List<EpicQueryFuncsEnum> getSupportFunctions() {
        // The list is a fixed single-element list, so the form offers no function other than IF.
        return Collections.singletonList(EpicQueryFuncsEnum.IF);
    }
}
