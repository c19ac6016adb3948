package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Stand-in for the base library's app parameter form: its fields are the parameters of the group
 * named by the form id; it shows the app's saved values, and "btnsave" saves them.
 */
public class ParamSetEditOperation extends AbstractBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnsave");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> values = EpicParamEnumHelper.getValues(getAppId(), getView().getFormShowParameter().getFormId());
        for (String field : getModel().getDataEntityType().getProperties().keySet()) {
            if (values.containsKey(field)) {
                getModel().setValue(field, values.get(field));
            }
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnsave".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : getModel().getDataEntityType().getProperties().keySet()) {
                if (!"id".equals(field)) {
                    values.put(field, getModel().getValue(field));
                }
            }
            EpicParamEnumHelper.saveValues(getAppId(), getView().getFormShowParameter().getFormId(), values);
            getModel().setDataChanged(false);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ParamSetEditOperation_0", "epm-epbs-formplugin"));
        }
    }

    private String getAppId() {
        String appId = getView().getFormShowParameter().getAppId();
        return appId == null || appId.isEmpty() ? AppTypeEnum.EPIC.getId() : appId;
    }
}
