package kd.epm.epbs.formplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

/** Stand-in for the base library's list plug-in base; its helpers also work on bill and dynamic forms. */
public class AbstractBaseListPlugin extends AbstractListPlugin {
    public <T> T getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /** The app id of the form, the app of this library's user (epic) when it has none. */
    public String getBizAppId() {
        String appId = getView().getFormShowParameter().getAppId();
        return appId == null || appId.isEmpty() ? AppTypeEnum.EPIC.getId() : appId;
    }

    /** The model the form was opened for (custom param "modelId" or "model"), 0 when none. */
    public Long getModelId() {
        Object model = getFormCustomParam("modelId");
        return IDUtils.toLong(model != null ? model : getFormCustomParam("model"));
    }

    /** This app's entity of a base library entity: epbs_x becomes epic_x; others pass through. */
    public String getMetaDataEntity(IFormView view, String entity) {
        return entity.startsWith("epbs_") ? getBizAppId() + entity.substring(4) : entity;
    }

    /** The rows selected in the form's list (billlistap), empty on a form without one. */
    public ListSelectedRowCollection getSelectedRows() {
        Control list = getView().getControl("billlistap");
        return list instanceof BillList ? ((BillList) list).getSelectedRows() : new ListSelectedRowCollection();
    }

    public List<Long> getSelectedIds() {
        return getSelectedRows().stream().map(r -> IDUtils.toLong(r.getPrimaryKeyValue())).collect(Collectors.toList());
    }

    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /** Registers the listener for F7 on the basedata fields. */
    public void addF7SelectListener(BeforeF7SelectListener listener, String... fields) {
        for (String field : fields) {
            Control edit = getView().getControl(field);
            if (edit instanceof BasedataEdit) {
                ((BasedataEdit) edit).addBeforeF7SelectListener(listener);
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
