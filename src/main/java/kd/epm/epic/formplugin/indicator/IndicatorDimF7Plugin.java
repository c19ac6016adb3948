/*
 * Dimension picker. When the form is created it adds one entryentity row for each map in the
 * dataList custom parameter, copying that map's number and name. Clicking OK reads the grid's
 * selected rows back as number/name maps, returns the list to the parent view and closes the form.
 * The opener must pass dataList, because the loop dereferences it directly.
 */
package kd.epm.epic.formplugin.indicator;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.MapInitHelper;

/**
 * 维度选择：列出 dataList，确定时返回所选行的编码与名称
 */
public class IndicatorDimF7Plugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click never checks which control fired, so btnok is the only control wired to it here.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, Object>> dataList = getView().getFormShowParameter().getCustomParam("dataList");
        for (Map<String, Object> data : dataList) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("number", data.get("number"), row);
            getModel().setValue("name", data.get("name"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid grid = getControl("entryentity");
        List<Map<String, Object>> chosen = new ArrayList<>();
        // The returned list follows the grid's selection order. With nothing selected, an empty
        // list is still returned before the form closes.
        for (int row : grid.getSelectRows()) {
            DynamicObject dim = getModel().getEntryRowEntity("entryentity", row);
            chosen.add(MapInitHelper.ofMap("number", dim.getString("number"), "name", dim.getString("name")));
        }
        getView().returnDataToParent(chosen);
        getView().close();
    }
}
