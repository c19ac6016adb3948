package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.common.excelimport.POIUtils;

/**
 * Host stand-in: the batch import dialog. The user gives an Excel file ("fileurl": URL or path; its
 * first row holds the field keys) and clicks "btnok"; the rows become ImportBillData, beforeSave
 * may change them, and they are saved as new records of the entity (custom param "billFormId", else
 * the parent list's entity) with the importing user, org and time.
 */
public class BatchImportPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            importData((String) getModel().getValue("fileurl"));
        }
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected String getBillFormId() {
        Object entity = getView().getFormShowParameter().getCustomParam("billFormId");
        IFormView parent = getView().getParentView();
        return entity != null ? entity.toString() : (parent instanceof IListView ? ((IListView) parent).getBillFormId() : null);
    }

    private void importData(String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请上传文件。", "BatchImportPlugin_0", "bos-import"));
            return;
        }
        List<ImportBillData> rows = new ArrayList<>();
        try (InputStream in = POIUtils.openFile(fileUrl)) {
            for (ExcelImportHandler.ExcelRow row : ExcelImportHandler.read(in)) {
                rows.add(new ImportBillData(new JSONObject(new LinkedHashMap<>(row.getValues()))));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        beforeSave(rows, new ImportLogger());
        String entity = getBillFormId();
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData row : rows) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
            setDefaults(obj);
            for (String key : row.getData().keySet()) {
                DynamicProperty p = obj.getDataEntityType().getProperty(key);
                if (p != null) {
                    Object value = row.getData().get(key);
                    obj.set(key, p.isBasedata() ? refId(p.getRefEntity(), value) : value);
                }
            }
            objs.add(obj);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        String msg = String.format(ResManager.loadKDString("导入成功%s条。", "BatchImportPlugin_1", "bos-import"), objs.size());
        getView().showSuccessNotification(msg);
    }

    private void setDefaults(DynamicObject obj) {
        RequestContext rc = RequestContext.get();
        for (String f : new String[]{"creator", "modifier"}) {
            if (obj.getDataEntityType().getProperty(f) != null) {
                obj.set(f, rc.getCurrUserId());
            }
        }
        for (String f : new String[]{"org", "createorg", "useorg"}) {
            if (obj.getDataEntityType().getProperty(f) != null) {
                obj.set(f, rc.getOrgId());
            }
        }
        for (String f : new String[]{"createtime", "modifytime"}) {
            if (obj.getDataEntityType().getProperty(f) != null) {
                obj.set(f, TimeServiceHelper.now());
            }
        }
    }

    /** The id of the referenced record with the number (or the id itself). */
    private static Object refId(String entity, Object value) {
        String s = value == null ? "" : value.toString();
        return Store.all(entity).stream().filter(o -> s.equals(o.getString("number"))).map(o -> o.getLong("id"))
                .findFirst().orElse(s.matches("\\d+") ? Long.valueOf(s) : null);
    }
}
