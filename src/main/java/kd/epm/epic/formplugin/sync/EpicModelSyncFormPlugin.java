/*
 * Shows the models the current user manages, each with its last metadata and knowledge-base sync
 * state and a change flag, in an entry grid rebuilt on form creation and on refresh. The sync_data
 * and sync_dataset operations take the model ids of the selected rows and start a real-time
 * background job. Before the job starts, a page-cache flag is set under the callback id. The close
 * callback acts only while that flag is set, shows the outcome, reloads the grid on success and
 * always clears the flag. A knowledge-base sync is refused while any selected row has no metadata
 * sync status or status "0".
 */
package kd.epm.epic.formplugin.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bd.model.TempModelF7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epic.business.task.EpicSyncDataComboTask;
import kd.epm.epic.business.task.EpicSyncDataSetComboTask;
import kd.epm.epic.business.task.service.SyncChangeCheckService;

public class EpicModelSyncFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry entity and of its grid control; selected rows are read through the grid.
     */
    private static final String ENTRY = "entryentity";

    private static final String F_MODEL = "model";
    private static final String F_MODEL_NAME = "modelname";
    private static final String F_APP_TYPE = "apptype";
    private static final String F_MODEL_ID = "modelid";
    private static final String F_BIZ_MODEL_ID = "bizmodelid";
    /**
     * These sync field names are both entry columns and fields of epic_model_sync records, so the
     * same constant reads the record and writes the row.
     */
    private static final String F_SYNC_DATA_STATUS = "syncdatastatus";
    private static final String F_SYNC_DATA_TIME = "syncdatatime";
    private static final String F_SYNC_STATUS = "syncstatus";
    private static final String F_SYNC_TIME = "synctime";
    private static final String F_HAS_CHANGE = "haschange";
    private static final String F_SYNC_INFO = "syncinfo";
    private static final String F_CREATOR = "creator";

    private static final String OP_SYNC_DATA = "sync_data";
    private static final String OP_SYNC_DATASET = "sync_dataset";
    private static final String BTN_REFRESH = "btn_refresh";

    /**
     * Callback ids also serve as page-cache keys that mark a sync job as started from this page.
     */
    private static final String CALLBACK_SYNC_DATA = "cbSyncData";
    private static final String CALLBACK_SYNC_DATASET = "cbSyncDataSet";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_refresh is handled in itemClick; the two sync actions arrive as operations in
        // afterDoOperation.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadModelList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_REFRESH.equals(key)) {
            loadModelList();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        // A failed operation starts no job. A null result is treated as success.
        if (result != null && !result.isSuccess()) {
            return;
        }
        String opKey = e.getOperateKey();
        try {
            if (OP_SYNC_DATA.equals(opKey)) {
                syncData();
            } else if (OP_SYNC_DATASET.equals(opKey)) {
                syncDataSet();
            }
        } catch (KDBizException ex) {
            getView().showTipNotification(ex.getMessage());
        }
    }

    private void syncData() {
        List<Long> modelIds = getSelectedModelIds();
        if (modelIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要同步的体系。", "EpicModelSyncFormPlugin_1", "epm-epic-formplugin"));
            return;
        }
        // The flag must be set before the job form opens, or handleSyncClose ignores the callback.
        getView().getPageCache().put(CALLBACK_SYNC_DATA, "1");
        // The job can move to the background and receives the selected ids as the "modelIds"
        // custom parameter.
        new RealTimeJobBuilder()
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("同步元数据", "EpicModelSyncFormPlugin_5", "epm-epic-formplugin"))
                .setTaskClassName(EpicSyncDataComboTask.class.getName())
                .addCustomParams("modelIds", modelIds)
                .showForm(this, new CloseCallBack(this, CALLBACK_SYNC_DATA));
    }

    private void syncDataSet() {
        List<Long> modelIds = getSelectedModelIds();
        if (modelIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要同步的体系。", "EpicModelSyncFormPlugin_1", "epm-epic-formplugin"));
            return;
        }
        // Validate: selected models must have syncdatastatus completed
        EntryGrid entryGrid = getControl(ENTRY);
        // Every selected row is checked, including rows that getSelectedModelIds skips. The first
        // row with status null, "" or "0" stops the sync, and the tip names that model.
        for (int row : entryGrid.getSelectRows()) {
            String syncDataStatus = (String) getModel().getValue(F_SYNC_DATA_STATUS, row);
            if (syncDataStatus == null || syncDataStatus.isEmpty() || "0".equals(syncDataStatus)) {
                String modelName = (String) getModel().getValue(F_MODEL_NAME, row);
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("体系“%s”尚未同步元数据，请同步元数据后再同步知识库。", "EpicModelSyncFormPlugin_6", "epm-epic-formplugin"),
                        modelName));
                return;
            }
        }

        getView().getPageCache().put(CALLBACK_SYNC_DATASET, "1");
        new RealTimeJobBuilder()
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("同步知识库", "EpicModelSyncFormPlugin_2", "epm-epic-formplugin"))
                .setTaskClassName(EpicSyncDataSetComboTask.class.getName())
                .addCustomParams("modelIds", modelIds)
                .showForm(this, new CloseCallBack(this, CALLBACK_SYNC_DATASET));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        try {
            if (CALLBACK_SYNC_DATA.equals(actionId)) {
                handleSyncClose(CALLBACK_SYNC_DATA, ResManager.loadKDString("同步元数据完成。", "EpicModelSyncFormPlugin_3", "epm-epic-formplugin"),
                        (Map<String, Object>) evt.getReturnData());
            } else if (CALLBACK_SYNC_DATASET.equals(actionId)) {
                handleSyncClose(CALLBACK_SYNC_DATASET, ResManager.loadKDString("同步知识库完成。", "EpicModelSyncFormPlugin_4", "epm-epic-formplugin"),
                        (Map<String, Object>) evt.getReturnData());
            }
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    private void handleSyncClose(String cacheKey, String successMsg, Map<String, Object> returnData) {
        // Callbacks arriving without the "1" flag set by syncData or syncDataSet are ignored and
        // leave the cache untouched.
        if (!"1".equals(getView().getPageCache().get(cacheKey))) {
            return;
        }
        try {
            // Acts only when returnData has "taskend" equal to the string "true". Otherwise
            // nothing is shown, but the flag is still removed.
            if (Objects.equals(returnData == null ? null : returnData.get("taskend"), "true")) {
                JobResult result = RealTimeJobBuilder.getJobResult(returnData);
                // Any code other than "200" becomes a tip with the job's message, and the grid is
                // not reloaded.
                if (!"200".equals(result.getCode())) {
                    throw new KDBizException(result.getMessage());
                }
                getView().showSuccessNotification(successMsg);
                loadModelList();
            }
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        } finally {
            // Removing the flag on every path means a second callback with the same id is ignored
            // until a new sync sets it again.
            getView().getPageCache().remove(cacheKey);
        }
    }

    private void loadModelList() {
        // The model ids come from an EPBS model context limited to models the user manages. A null
        // or empty result clears the grid and skips all queries.
        ModelF7ParamContext tempCtx = ModelListHelper.createTempModelF7Ctx(AppTypeEnum.EPBS.getAppNum(), new TempModelF7ParamContext());
        tempCtx.setOnlyManager(true);
        Collection<Long> managedModelIds = tempCtx.getLimitedModelIds();
        if (managedModelIds == null || managedModelIds.isEmpty()) {
            getModel().deleteEntryData(ENTRY);
            return;
        }

        // Query models that match the filter criteria
        List<String> appNums = Arrays.asList(AppTypeEnum.EMR.getAppNum(), AppTypeEnum.CM.getAppNum(), AppTypeEnum.BGMD.getAppNum(), AppTypeEnum.BG.getAppNum());
        // Only models from the four listed source apps that are also managed are kept, newest
        // modification first; grid rows follow this order.
        QFilter qFilter = new QFilter("srcappnum", "in", appNums)
                .and("id", "in", managedModelIds);
        DynamicObjectCollection models =
                QueryServiceHelper.query("epbs_model", "id,shownumber,name,srcappnum",
                        qFilter.toArray(), "modifytime desc");

        // Load sync records for managed models
        DynamicObject[] syncRecords = BusinessDataServiceHelper.load(
                "epic_model_sync",
                "model.id,syncstatus,synctime,syncdatastatus,syncdatatime,syncinfo,creator.name",
                new QFilter("model", "in", managedModelIds).toArray());
        // One sync record per model id is expected; if two share an id, the later one in the array
        // wins.
        Map<Long, DynamicObject> syncMap = new HashMap<>(syncRecords.length * 2);
        for (DynamicObject sr : syncRecords) {
            syncMap.put(sr.getLong("model.id"), sr);
        }

        // Batch check changes since last syncdatatime
        List<Long> needCheckIds = new ArrayList<>();
        Map<Long, Date> sinceTimeMap = new HashMap<>();
        // A model is checked for changes only if it has a sync record with a non-null
        // syncdatatime, and each check starts from a copy of that time.
        for (DynamicObject model : models) {
            long modelId = model.getLong("id");
            DynamicObject syncRecord = syncMap.get(modelId);
            if (syncRecord != null) {
                Date lastTime = syncRecord.getDate(F_SYNC_DATA_TIME);
                if (lastTime != null) {
                    needCheckIds.add(modelId);
                    sinceTimeMap.put(modelId, new Date(lastTime.getTime()));
                }
            }
        }
        Map<Long, Boolean> changeMap = new HashMap<>();
        // Any failure of the change check leaves changeMap empty, so no row gets a haschange
        // value.
        try {
            if (!needCheckIds.isEmpty()) {
                changeMap.putAll(SyncChangeCheckService.get().checkChanges(needCheckIds, sinceTimeMap));
            }
        } catch (Exception e) {
            // Change check is non-critical; silently ignore
        }

        // Build entry data
        getModel().deleteEntryData(ENTRY);
        // Rows are created in one batch to match the model count, so row i is filled from model i.
        getModel().batchCreateNewEntryRow(ENTRY, models.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY);

        for (int i = 0; i < models.size(); i++) {
            DynamicObject model = models.get(i);
            long modelId = model.getLong("id");
            DynamicObject row = entryEntity.get(i);
            row.set(F_MODEL, model.getString("shownumber"));
            row.set(F_MODEL_NAME, model.getString("name"));
            row.set(F_MODEL_ID, modelId);
            // 根据来源应用编号获取应用类型
            String srcAppNum = model.getString("srcappnum");
            // The app type column stores the app number taken from the enum matched by srcappnum.
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(srcAppNum);
            row.set(F_APP_TYPE, appTypeEnum.getAppNum());

            // Fill existing sync record data
            DynamicObject syncRecord = syncMap.get(modelId);
            // Models without a sync record keep the new row's defaults in all sync columns.
            if (syncRecord != null) {
                row.set(F_SYNC_DATA_STATUS, syncRecord.getString(F_SYNC_DATA_STATUS));
                row.set(F_SYNC_DATA_TIME, syncRecord.getDate(F_SYNC_DATA_TIME));
                row.set(F_SYNC_STATUS, syncRecord.getString(F_SYNC_STATUS));
                row.set(F_SYNC_TIME, syncRecord.getDate(F_SYNC_TIME));
                row.set(F_SYNC_INFO, syncRecord.getString(F_SYNC_INFO));
                row.set(F_CREATOR, syncRecord.getString("creator.name"));
            }

            // Fill pre-computed change status
            Boolean hasChange = changeMap.get(modelId);
            // Only checked models get a flag: true is stored as "1", false as "0".
            if (hasChange != null) {
                row.set(F_HAS_CHANGE, Objects.equals(hasChange, true) ? "1" : "0");
            }
        }

        // The grid is refreshed after all rows are filled.
        getView().updateView(ENTRY);
    }

    private List<Long> getSelectedModelIds() {
        List<Long> result = new ArrayList<>();
        EntryGrid entryGrid = getControl(ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        for (int row : selectRows) {
            Object val = getModel().getValue(F_MODEL_ID, row);
            // Only positive Long ids are kept, so selected rows without such an id are dropped. If
            // none remain, the caller shows the "select a model" tip.
            if (val instanceof Long && (Long) val > 0) {
                result.add((Long) val);
            }
        }
        return result;
    }
}
