/*
 * Backs the indicator edit form and keeps its metric, filter-dimension and dimension-row choices
 * in step with the indicator type, the chosen data model and the formula. For a base indicator the
 * choices come from the data model's fields; for a calculated indicator they come from the
 * dimensions common to the indicators named in the formula. Whenever the data model or the set of
 * indicators in the formula changes, getFieldList and setComboEdit rebuild both combos, and the
 * dimension rows are cleared. Added dimension rows get their reference dimension from
 * getRefFieldDimMap, and the referenced-dimension picker is narrowed the same way. Pickers opened
 * here return through closedCallBack, which routes on the action id given when each one was
 * opened. Operation hooks block deleting dimensions still in use, lock the number after a save and
 * open the data query page.
 */
package kd.epm.epic.formplugin.indicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.DataModelFieldTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.business.indicator.AnalysisDim;
import kd.epm.epic.business.indicator.Indicator;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

/**
 * 指标表单
 */
public class IndicatorFormPlugin extends IndicatorDimListPlugin implements InetPluginProviderService<Object, Object>,
        BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // The three keys get click handling in click; the F7 listener is this plugin itself, so
        // beforeF7Select below runs for refdim and datamodel.
        super.registerListener(e);
        addClickListeners("indicatorformula", "member", "filtervalue");
        addItemClickListeners("dimtoolbarap");
        addF7SelectListener(this, "refdim", "datamodel");

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Any exception here, such as a source that is not a BaseShowParameter, a key that is not
        // a Long or a lookup that returns nothing, is swallowed, and the form then opens with its
        // default caption.
        try {
            BaseShowParameter baseShowParameter = (BaseShowParameter) e.getSource();
            Long id = (Long) baseShowParameter.getPkId();
            OperationStatus status = e.getFormShowParameter().getStatus();
            // Only a stored indicator opened to view or edit gets the numbered caption; a new
            // record keeps the default one.
            if (IDUtils.isNotNull(id) && (status == OperationStatus.VIEW || status == OperationStatus.EDIT)) {
                Indicator indicator = IndicatorServiceHelper.get().findById(id);
                e.getFormShowParameter().setCaption(String.format(ResManager.loadKDString("指标-%s", "IndicatorFormPlugin_1",
                        "epm-epic-formplugin", new Object[0]), indicator.getNumber()));
            }
        } catch (Exception exception) {
            // ignore
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener can pass the custom parameter "type"; writing it to the model before binding
        // makes every later type check (getFieldList, setComboEdit, refDimF7Select) take the
        // calculated-indicator path.
        if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(getFormCustomParam("type"))) {
            getModel().setValue("type", IndicatorTypeEnum.CALC_INDICATOR.getValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.EDIT) {
            // Looks for other indicators whose ref.refnumber equals this number; when one exists
            // in edit mode, the data model is locked, because changing it runs dataModelChanged,
            // which wipes the metric, dimension rows and filter rows.
            boolean exists = IndicatorServiceHelper.get().exists(new QFilter("ref.refnumber", "=", getModel().getValue("number")));
            if (exists) {
                this.getView().setEnable(false, "datamodel");
            }
        }
        setComboEdit();
        // setComboEdit may write a default metric; clearing the changed flag afterwards keeps that
        // default from counting as a user edit right after opening.
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the handler assumes a single-row
        // field change.
        ChangeData changeData = e.getChangeSet()[0];
        if ("datamodel".equals(name)) {
            dataModelChanged();
        } else if ("indicatorformula".equals(name)) {
            String oldValue = (String) changeData.getOldValue();
            String newValue = (String) changeData.getNewValue();
            // Only the set of indicator numbers drawn from each formula is compared: if both the
            // old and the new text yield {A, B}, the dimension rows are kept even though the
            // formula text changed.
            Set<String> oldNumbers = IndicatorServiceHelper.get().getCalcNumbers(oldValue);
            Set<String> newNumbers = IndicatorServiceHelper.get().getCalcNumbers(newValue);
            if (!oldNumbers.equals(newNumbers)) {
                getModel().deleteEntryData("dimlist");
                setComboEdit();
            }
        } else if ("filterdim".equals(name)) {
            // 过滤维度变化时清空过滤值
            getModel().setValue("filtervalue", null);
        }
    }

    protected void dataModelChanged() {
        // The metric is cleared before setComboEdit runs so that its "empty metric" check picks
        // the first metric of the new model instead of keeping one from the old model.
        getModel().setValue("metric", null);
        getModel().deleteEntryData("dimlist");
        getModel().deleteEntryData("filterlist");
        setComboEdit();
    }

    // 数据模型下拉
    protected List<Map<String, Object>> getFieldList() {
        // Each map carries id, number, name and a METRIC or DIM type; setComboEdit and dimAdd
        // filter on that type by identity, since the values are enum constants.
        List<Map<String, Object>> fields = new ArrayList<>(10);
        if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(this.getModel().getValue("type"))) {
            // A missing data model reads as 0 here; a null field list is skipped, leaving an empty
            // result.
            long dataModelId = getModel().getDataEntity().getLong("datamodel_id");
            List<EpicBizModelFieldBean> dataModelFieldList = EpicBizModelServiceHelper.get().getBizModelFieldList(dataModelId);
            if (dataModelFieldList != null) {
                for (EpicBizModelFieldBean dataModelField : dataModelFieldList) {
                    // A metric field counts as METRIC only with a numeric data type, so a text
                    // metric field fits neither branch and is dropped; a field whose number equals
                    // MEASURE_KEY, compared ignoring case, is always METRIC.
                    if ((dataModelField.isMetric() && dataModelField.getDataType().isDigital()) || DimConstant.MEASURE_KEY.equalsIgnoreCase(dataModelField.getNumber())) {
                        fields.add(MapInitHelper.ofMap("id", dataModelField.getId(), "number", dataModelField.getNumber(), "name", dataModelField.getName(), "type", DataModelFieldTypeEnum.METRIC));
                    } else if (!dataModelField.isMetric()) {
                        fields.add(MapInitHelper.ofMap("id", dataModelField.getId(), "number", dataModelField.getNumber(), "name", dataModelField.getName(), "type", DataModelFieldTypeEnum.DIM));
                    }
                }
            }
        } else {
            // For a calculated indicator every entry is a DIM, built from the dimensions the
            // formula's indicators share, so the metric combo is never filled on this path.
            List<AnalysisDim> list = IndicatorServiceHelper.get().getCommonDims((String) this.getModel().getValue("indicatorformula"));
            for (AnalysisDim analysisDim : list) {
                fields.add(MapInitHelper.ofMap("id", analysisDim.getId(), "number", analysisDim.getNumber(), "name", analysisDim.getNameString(), "type", DataModelFieldTypeEnum.DIM));
            }
        }
        return fields;
    }

    protected void setComboEdit() {
        List<Map<String, Object>> fieldList = getFieldList();

        // The metric combo is rebuilt only for base indicators; each item is labelled "number
        // name" and stores the field number as its value.
        if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(getModel().getValue("type"))) {
            List<ComboItem> metricList = fieldList.stream()
                    .filter(o -> o.get("type") == DataModelFieldTypeEnum.METRIC)
                    .map(o -> new ComboItem(new LocaleString(o.get("number") + " " + o.get("name")), o.get("number")))
                    .collect(Collectors.toList());
            ComboEdit comboEdit = this.getControl("metric");
            comboEdit.setComboItems(metricList);

            // A saved metric is kept; only an empty metric gets the first item, and with no metric
            // fields it stays null.
            if (getModel().getValue("metric") == null && !metricList.isEmpty()) {
                getModel().setValue("metric", metricList.get(0).getValue());
            }
        }

        // The filter-dimension combo is rebuilt for both types, with the same "number name" labels
        // built from the DIM entries.
        List<ComboItem> dimList = fieldList.stream()
                .filter(o -> o.get("type") == DataModelFieldTypeEnum.DIM)
                .map(o -> new ComboItem(new LocaleString(o.get("number") + " " + o.get("name")), o.get("number")))
                .collect(Collectors.toList());
        ComboEdit filterComboEdit = this.getControl("filterdim");
        filterComboEdit.setComboItems(dimList);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        String name = event.getProperty().getName();
        if ("refdim".equals(name)) {
            // 引用维度
            refDimF7Select(event);
        } else if ("datamodel".equals(name)) {
            dataModelF7Select(event);
        }
    }

    protected void refDimF7Select(BeforeF7SelectEvent event) {
        // Stays null for base indicators, and also when the referenced indicators disagree, and in
        // both cases the picker falls back to the model-0 filter at the end.
        Long refDim = null;
        if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(getModel().getValue("type"))) {
            Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers((String) this.getModel().getValue("indicatorformula"));
            // Looks in the indicators named in the formula for dimension rows whose dimnumber
            // matches the current row's dimnumber.
            QFilter qFilter = new QFilter("number", "in", numbers).and("dimlist.dimnumber", "=", getModel().getValue("dimnumber"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epic_indicator",
                    "dimlist.refdim,dimlist.dimnumber", qFilter.toArray());
            Map<String, List<DynamicObject>> listMap = dynamicObjects.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("dimlist.dimnumber")));

            for (Map.Entry<String, List<DynamicObject>> entry : listMap.entrySet()) {
                Set<Long> refDimSet = new HashSet<>(16);
                for (DynamicObject dynamicObject : entry.getValue()) {
                    refDimSet.add(dynamicObject.getLong("dimlist.refdim"));
                }
                // A reference dimension is fixed only when every matching row agrees: if A and B
                // both map "entity" to 100, the picker shows only 100; if A uses 100 and B uses
                // 200 the set has two ids, nothing is fixed, and the model-0 filter applies.
                if (refDimSet.size() == 1) {
                    refDim = refDimSet.iterator().next();
                }
            }
        }
        if (refDim != null) {
            event.getCustomQFilters().add(new QFilter("id", "=", refDim));
        } else {
            event.getCustomQFilters().add(new QFilter("model", "=", 0L));
        }
    }

    protected void dataModelF7Select(BeforeF7SelectEvent event) {
        // 启用的建模模型
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_bizmodel",
                "id", null);
        Set<Long> dataModelIds = dynamicObjects.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        event.getCustomQFilters().add(new QFilter("id", "in", dataModelIds));
        event.addCustomQFilter(new QFilter("enable", "=", "1"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        try {
            if ("indicatorformula".equals(key)) {
                // 指标公式
                indicatorFormulaClick();
            } else if ("filtervalue".equals(key) || "member".equals(key)) {
                // For the filter value the member picker works on the chosen filter dimension with
                // dimension id 0; for a row's member it uses the row's dimnumber and refdim_id
                // instead.
                String fieldNumber = (String) getModel().getValue("filterdim");
                String type = (String) getModel().getValue("type");
                long dataModelId = (Long) getModel().getValue("datamodel_id");
                String indicatorFormula = (String) getModel().getValue("indicatorformula");

                long dimensionId = 0L;
                if ("member".equals(key)) {
                    fieldNumber = (String) getModel().getValue("dimnumber");
                    dimensionId = (Long) getModel().getValue("refdim_id");
                }
                // The key is passed on as the action id, so closedCallBack later routes the
                // picker's result to memberF7Close under the same key.
                memberF7Select(fieldNumber, dimensionId, type, dataModelId, indicatorFormula, key);
            }
        } catch (KDBizException e) {
            // Business errors raised while preparing the picker are shown as a tip instead of
            // failing the click.
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 指标公式
     */
    protected void indicatorFormulaClick() {
        Map<String, Object> param = new HashMap<>(16);
        // The current formula text is handed to the calculation form as "script" so editing starts
        // from it.
        param.put("script", getModel().getValue("indicatorformula"));
        Indicator currentIndicator = IndicatorServiceHelper.get().findById((Long) this.getModel().getValue("id"));
        // The forbidden list is sent only when the lookup by id finds a stored indicator;
        // otherwise the formula form gets no restriction.
        if (currentIndicator != null) {
            // 级联引用到的指标及自身不可在公式中使用
            Set<String> allRefNumbers = currentIndicator.getAllRefNumbers();
            allRefNumbers.add(currentIndicator.getNumber());
            param.put("forbidden_fields", allRefNumbers);
        }
        FormOpener.showForm(this, "epic_indicator_calc", "", param, "indicatorformula");
    }

    /**
     * 指标公式关闭
     */
    protected void indicatorFormulaClose(Object returnData) {
        String indicatorFormula = (String) returnData;
        // A null return leaves the formula untouched; a non-null one goes through setValue, so
        // propertyChanged may clear the dimension rows if the referenced indicators changed.
        if (indicatorFormula != null) {
            getModel().setValue("indicatorformula", indicatorFormula);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("dim_add".equals(itemKey)) {
            // 添加维度
            dimAdd();
        }
    }

    /**
     * 添加维度
     */
    protected void dimAdd() {
        // Dimensions already in the grid are removed from the offer: with DIM fields entity,
        // account and period and "entity" already in a row, the picker gets only account and
        // period.
        List<String> selectList = getModel().getEntryEntity("dimlist").stream()
                .map(o -> o.getString("dimnumber")).collect(Collectors.toList());
        List<Map<String, Object>> fieldList = getFieldList().stream()
                .filter(field -> field.get("type") == DataModelFieldTypeEnum.DIM)
                .filter(field -> !selectList.contains(field.get("number")))
                .collect(Collectors.toList());
        Map<String, Object> param = new HashMap<>(16);
        param.put("dataList", fieldList);
        param.put("isMultiSelect", true);
        FormOpener.showForm(this, "epic_indicator_dimf7", ResManager.loadKDString("维度选择",
                "IndicatorFormPlugin_2", "epm-epic-formplugin", new Object[0]), param, "dimAdd");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Each action id matches the one used when that form or picker was opened, which is how
        // the returned data reaches the right handler.
        if ("dimAdd".equals(actionId)) {
            dimAddClose(closedCallBackEvent.getReturnData());
        } else if ("indicatorformula".equals(actionId)) {
            indicatorFormulaClose(closedCallBackEvent.getReturnData());
        } else if ("filtervalue".equals(actionId)) {
            memberF7Close(actionId, closedCallBackEvent.getReturnData());
        } else if ("member".equals(actionId)) {
            memberF7Close(actionId, closedCallBackEvent.getReturnData());
        }
    }

    protected void dimAddClose(Object returnData) {
        // Anything but a non-empty list, such as a cancelled picker, adds no rows.
        if (returnData instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
            if (!list.isEmpty()) {
                // Rows are written straight onto the data entity between beginInit and endInit,
                // and the grid is then refreshed with updateView so the new rows appear.
                getModel().beginInit();
                DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
                // Reference dimensions for all chosen numbers are resolved in one call before the
                // loop, not once per row.
                Map<String, DynamicObject> refFieldDimMap = getRefFieldDimMap(list.stream().map(o -> (String) o.get("number")).collect(Collectors.toList()));
                for (Map<String, Object> map : list) {
                    DynamicObject dynamicObject = entries.addNew();
                    String refField = (String) map.get("number");
                    dynamicObject.set("dimnumber", refField);
                    dynamicObject.set("dimname", map.get("name"));
                    // A number with no resolved dimension gets a null refdim, which the user can
                    // then set through refDimF7Select.
                    dynamicObject.set("refdim", refFieldDimMap.get(refField));
                }
                getModel().endInit();
                this.getView().updateView("dimlist");
            }
        }
    }

    /**
     * 获取引用字段对应的维度
     */
    protected Map<String, DynamicObject> getRefFieldDimMap(List<String> refFieldList) {
        // Base path: each chosen field number that carries a dimension id is linked to that
        // dimension; without a data model (id 0) the map is empty and every new row gets a null
        // refdim.
        if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(getModel().getValue("type"))) {
            long dataModelId = getModel().getDataEntity().getLong("datamodel_id");
            if (dataModelId != 0L) {
                Set<Long> dimIdSet = new HashSet<>(16);
                Map<String, Long> fieldToDimId = new HashMap<>(16);
                List<EpicBizModelFieldBean> bizModelFieldList = EpicBizModelServiceHelper.get()
                        .getBizModelFieldList(dataModelId);
                for (EpicBizModelFieldBean bizModelFieldBean : bizModelFieldList) {
                    if (IDUtils.isNotNull(bizModelFieldBean.getDimensionId()) && refFieldList.contains(bizModelFieldBean.getNumber())) {
                        dimIdSet.add(bizModelFieldBean.getDimensionId());
                        fieldToDimId.put(bizModelFieldBean.getNumber(), bizModelFieldBean.getDimensionId());
                    }
                }
                QFilter qFilter = new QFilter("id", "in", dimIdSet);
                DynamicObject[] dimensions = BusinessDataServiceHelper.load("epic_dimension",
                        "id,number,name", qFilter.toArray());
                Map<Long, DynamicObject> dimById = Arrays.stream(dimensions)
                        .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
                Map<String, DynamicObject> result = new HashMap<>(fieldToDimId.size());
                // A field whose dimension id matched no loaded dimension is still put in the
                // result, with a null value.
                fieldToDimId.forEach((fieldNumber, dimId) -> result.put(fieldNumber, dimById.get(dimId)));
                return result;
            } else {
                return Collections.emptyMap();
            }
        }

        // Calculated path: like refDimF7Select, but for many field numbers at once, grouped by
        // dimnumber across the indicators named in the formula.
        Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers((String) this.getModel().getValue("indicatorformula"));
        QFilter qFilter = new QFilter("number", "in", numbers)
                .and("dimlist.dimnumber", "in", refFieldList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epic_indicator",
                "dimlist.refdim,dimlist.dimnumber", qFilter.toArray());
        Map<String, List<DynamicObject>> listMap = dynamicObjects.stream()
                .collect(Collectors.groupingBy(o -> o.getString("dimlist.dimnumber")));
        // 引用字段的引用维度都相同时，使用该引用维度作为引用字段的id
        Map<String, Long> fieldMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : listMap.entrySet()) {
            Set<Long> refDimSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : entry.getValue()) {
                refDimSet.add(dynamicObject.getLong("dimlist.refdim"));
            }
            // Only a field whose rows all name one reference dimension is settled here: "entity"
            // always mapped to 100 settles to 100, while a field mapped to both 100 and 200 is
            // left for the fallback below.
            if (refDimSet.size() == 1) {
                fieldMap.put(entry.getKey(), refDimSet.iterator().next());
            }
        }
        DynamicObject[] dimensions = BusinessDataServiceHelper.load("epic_dimension",
                "id,number,name", new QFilter("id", "in", fieldMap.values()).toArray());
        Map<Long, DynamicObject> dimMap = Arrays.stream(dimensions)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
        Map<String, DynamicObject> result = new HashMap<>(fieldMap.size());
        fieldMap.forEach((refField, dimensionId) -> result.put(refField, dimMap.get(dimensionId)));

        // 其余引用字段取model为0的同编码维度作为引用维度
        QFilter modelZeroFilter = new QFilter("model", "=", 0L)
                .and("number", "in", refFieldList.stream().filter(refField -> !fieldMap.containsKey(refField)).collect(Collectors.toSet()));
        for (DynamicObject dynamicObject : BusinessDataServiceHelper.load("epic_dimension", "id,number,name", modelZeroFilter.toArray())) {
            result.put(dynamicObject.getString("number"), dynamicObject);
        }
        return result;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("deleteentry_dim".equals(operateKey)) {
            // 指标公式中引用的维度不能删除
            EntryGrid entryGrid = this.getControl("dimlist");
            // With no selected rows nothing is checked and the deletion goes ahead.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                long id = (Long) getModel().getValue("id");
                DynamicObject dynamicObject;
                for (int selectRow : selectRows) {
                    dynamicObject = getModel().getEntryRowEntity("dimlist", selectRow);
                    // validDims returns a message when the dimension may not be removed; the first
                    // such row cancels the whole operation, so none of the selected rows are
                    // deleted.
                    String msg = IndicatorServiceHelper.get().validDims(id, dynamicObject.getString("dimnumber"));
                    if (msg != null) {
                        this.getView().showTipNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only an explicit failed result stops the follow-up steps; a null result is treated as
        // success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }

        String operateKey = ((FormOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // The number stays editable only on new records; after a successful save it is locked,
            // and "new" unlocks it again.
            this.getView().setEnable(false, "number");
        } else if ("new".equals(operateKey)) {
            this.getView().setEnable(true, "number");
        } else if ("querydata".equals(operateKey)) {
            openQueryDataForm();
        }
    }

    /**
     * 查询数据
     */
    protected void openQueryDataForm() {

        // An unsaved indicator has no id, so the user is asked to save before the query page can
        // open.
        Long id = (Long) this.getModel().getValue("id");
        if (IDUtils.isNotNull(id)) {
            FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(getView()
                    , "epic_indicator_querydata", ShowType.MainNewTabPage, "", null, getView().getPageId(), null);
            // The query page reads the indicator through the "indicatorId" custom parameter.
            formShowParameter.setCustomParam("indicatorId", id);
            // The page id joins this view's page id and the indicator id, so the same indicator
            // from the same view always gets the same query page id.
            formShowParameter.setPageId(this.getView().getPageId() + "_" + id);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存指标。", "IndicatorFormPlugin_3", "epm-epic-formplugin", new Object[0]));
        }
    }

}
