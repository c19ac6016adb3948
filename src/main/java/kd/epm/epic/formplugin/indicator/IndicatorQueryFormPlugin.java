/*
 * Runs a trial calculation ("试计算") for one indicator and shows the result rows in a grid. The
 * indicator id comes in as the custom form parameter "indicatorId". It sets the form caption and
 * the "indicator" field, and the indicator's analysis dimensions are copied into the "dimlist"
 * entry. There the user marks which dimensions are output columns and picks member filters. After
 * a successful "query" operation, doQuery hides every dynamic column, then shows one "dimN" column
 * per output dimension and one column per selected value type. It turns member picks into QFilters
 * or year/period keys, calls the query service and writes each result row into the "datalist"
 * entry. Changing the indicator rebuilds dimlist and clears datalist.
 */
package kd.epm.epic.formplugin.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.business.dimension.EpicDimensionServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicDimension;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;
import kd.epm.epic.business.indicator.AnalysisDim;
import kd.epm.epic.business.indicator.Indicator;
import kd.epm.epic.business.indicator.IndicatorQueryServiceHelper;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;
import kd.epm.epic.business.indicator.api.QueryResult;
import kd.epm.epic.common.enums.ShowUnitEnum;
import kd.epm.epic.common.enums.ValueTypeEnum;

public class IndicatorQueryFormPlugin extends IndicatorDimListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The id is read again in afterCreateNewData. If no indicator is found, the caption is
        // left as it is.
        Long indicatorId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("indicatorId"));
        Indicator indicator = IndicatorServiceHelper.get().findById(indicatorId);
        if (indicator != null) {
            // The caption is the localized "试计算-" prefix followed by the indicator number.
            e.getFormShowParameter().setCaption(String.format(ResManager.loadKDString("试计算-%s", "IndicatorQueryFormPlugin_3", "epm-epic-formplugin", new Object[0]), indicator.getNumber()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts the new form with every dimension and measure column hidden, so only the columns
        // a query reveals are ever shown.
        hideDims();
        this.getModel().setValue("indicator", IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("indicatorId")));
        setDims();
    }

    protected void setDims() {
        // Clears the entry first, so calling this again from propertyChanged replaces the rows
        // instead of appending to them.
        this.getModel().deleteEntryData("dimlist");
        Long indicatorId = this.getIndicatorId();
        if (IDUtils.isNotNull(indicatorId)) {
            // Loads only the dimension number and name fields of the indicator's dimlist; these
            // are all that get copied.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(indicatorId, "epic_indicator", "dimlist,dimlist.dimnumber,dimlist.dimname");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("dimlist");
            // An indicator with no dimensions leaves dimlist empty and skips the view refresh.
            if (!dynamicObjectCollection.isEmpty()) {
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("dimlist");
                DynamicObject newRow = null;

                // The loop's update clause runs after each body, so every added row gets qcp set
                // to 1; newRow is never null there because the body has already assigned it.
                for(Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext(); newRow.set("qcp", "1")) {
                    DynamicObject sourceRow = iterator.next();
                    newRow = dynamicObjects.addNew();
                    newRow.set("dimnumber", sourceRow.get("dimnumber"));
                    newRow.set("dimname", sourceRow.get("dimname"));
                }

                this.getView().updateView("dimlist");
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        // The old results no longer match the new indicator's dimensions, so they are cleared
        // along with the rebuilt dimlist.
        if ("indicator".equals(name)) {
            this.setDims();
            this.getModel().deleteEntryData("datalist");
        }
    }

    protected Long getIndicatorId() {
        // Reads the id behind the "indicator" base data field. This is null when no indicator is
        // set, which setDims guards against with IDUtils.isNotNull.
        return (Long)this.getModel().getValue("indicator_id");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    protected void hideDims() {
        // Hides dim1 through dim50 and the fixed measure columns, so the grid can hold at most 50
        // dimension columns. buildDimFields and showMeasureColumns reveal them again.
        for(int i = 0; i < 50; ++i) {
            this.getView().setVisible(false, new String[]{"dim" + (i + 1)});
            this.getView().setVisible(false, new String[]{"original", "epm_yoy_value", "epm_yoy_rate", "epm_yoy_amount", "epm_qoq_value", "epm_qoq_rate", "epm_qoq_amount"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed or missing operation result leaves the grid untouched.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();

            try {
                // Any exception from the query, including an unknown show unit in fillDataList, is
                // shown as a tip message instead of being thrown.
                if ("query".equals(operateKey)) {
                    this.doQuery();
                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            }

        }
    }

    protected void doQuery() {
        // Only rows with isoutput checked become grid columns. Member filters are taken from every
        // dimlist row further down.
        List<DynamicObject> dimList = this.getModel().getEntryEntity("dimlist").stream()
                .filter(o -> o.getBoolean("isoutput"))
                .collect(Collectors.toList());
        // Hides the columns first, so columns revealed by an earlier query with more dimensions or
        // measures do not stay visible.
        this.hideDims();
        EntryGrid entryGrid = this.getView().getControl("datalist");
        List<String> dimFields = this.buildDimFields(dimList, entryGrid);

        List<String> measureFields = buildMeasureFields();

        this.showMeasureColumns(measureFields, entryGrid);

        this.getModel().deleteEntryData("datalist");
        Indicator indicator = IndicatorServiceHelper.get().findById(this.getIndicatorId());
        Map<Long, EpicDimension> epicDimMap = this.loadEpicDimMap(indicator);

        // Keys the indicator's dimensions by number. If two share a number, the first one is kept.
        Map<String, AnalysisDim> analysisDimMap = indicator.getDimlist().stream()
                .collect(Collectors.toMap(AnalysisDim::getNumber, (o) -> o,
                        (o1, o2) -> o1));

        List<QFilter> filters = new ArrayList<>(10);
        List<String> yearMembers = new ArrayList<>();
        List<String> periodMembers = new ArrayList<>();

        // Passes all dimlist rows, not just output ones, so a non-output dimension can still
        // restrict the data.
        this.classifyDimFilters(this.getModel().getEntryEntity("dimlist"), analysisDimMap, epicDimMap, filters, yearMembers, periodMembers);
        List<String> inPeriods = this.buildInPeriods(yearMembers, periodMembers);

        // The service receives output dimension numbers and measure keys in grid order.
        // fillDataList reads the returned rows in that same order.
        QueryResult queryResult = IndicatorQueryServiceHelper.get().query(indicator, dimFields, measureFields, filters, inPeriods);
        this.fillDataList(queryResult, dimFields, measureFields);
        this.getView().updateView("datalist");
        List<Object[]> dataList = queryResult.getValues();
        // Resets the grid to its first page so a new result is not shown from a page left over
        // from before.
        if (dataList != null && !dataList.isEmpty()) {
            entryGrid.setPageIndex(1);
            this.getView().showSuccessNotification(ResManager.loadKDString("试计算成功。", "IndicatorQueryFormPlugin_1", "epm-epic-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的数据。", "IndicatorQueryFormPlugin_2", "epm-epic-formplugin", new Object[0]));
        }

    }

    protected List<String> buildDimFields(List<DynamicObject> dimList, EntryGrid entryGrid) {
        List<String> dimFields = new ArrayList<>(dimList.size());

        // Columns are assigned by position in the filtered list. For example, if only the first
        // and third dimlist rows are outputs, they fill dim1 and dim2.
        for(int i = 0; i < dimList.size(); ++i) {
            String dimKey = "dim" + (i + 1);
            this.getView().setVisible(true, new String[]{dimKey});
            DynamicObject dimRow = dimList.get(i);
            entryGrid.setColumnProperty(dimKey, "header", new LocaleString(dimRow.getString("dimname")));
            // dimFields holds dimension numbers in the same order as the dimN columns, which keeps
            // query output aligned with the headers.
            dimFields.add(dimRow.getString("dimnumber"));
        }

        return dimFields;
    }

    protected List<String> buildMeasureFields() {
        String valueTypesStr = (String)this.getModel().getValue("valuetypes");
        // Splits the comma-separated value types and drops blank entries. For example,
        // "epm_yoy_value,,epm_qoq_rate" gives two fields. Kept entries are not trimmed, and a null
        // or empty field gives an empty list.
        return valueTypesStr != null && !valueTypesStr.isEmpty() ? Arrays.stream(valueTypesStr.split(",")).filter((s) -> s != null && !s.trim().isEmpty()).collect(Collectors.toList()) : Collections.emptyList();
    }

    protected void showMeasureColumns(List<String> measureFields, EntryGrid entryGrid) {
        Iterator<String> iterator = measureFields.iterator();

        while(iterator.hasNext()) {
            String measureField = iterator.next();
            this.getView().setVisible(true, new String[]{measureField});
            // The header is the value type's display name, or the raw key when it matches no
            // ValueTypeEnum.
            ValueTypeEnum vt = ValueTypeEnum.getByValue(measureField);
            String header = vt != null ? vt.getName() : measureField;
            entryGrid.setColumnProperty(measureField, "header", new LocaleString(header));
        }

    }

    protected Map<Long, EpicDimension> loadEpicDimMap(Indicator indicator) {
        // Collects the distinct dimension ids referenced by the indicator, so each dimension is
        // loaded once.
        Set<Long> refDimSet = indicator.getDimlist().stream().map(AnalysisDim::getDimensionId).collect(Collectors.toSet());
        EpicDimensionServiceHelper epicDimensionServiceHelper = EpicDimensionServiceHelper.get();
        List<EpicDimension> dimensions = epicDimensionServiceHelper.find(new QFilter("id", "in", refDimSet));
        return dimensions.stream().collect(Collectors.toMap(EpicDimension::getId, (o) -> o, (o1, o2) -> o1));
    }

    protected void classifyDimFilters(List<DynamicObject> dimList, Map<String, AnalysisDim> analysisDimMap, Map<Long, EpicDimension> epicDimMap, List<QFilter> filters, List<String> yearMembers, List<String> periodMembers) {
        Iterator<DynamicObject> iterator = dimList.iterator();

        while(iterator.hasNext()) {
            DynamicObject dimRow = iterator.next();
            String dimnumber = dimRow.getString("dimnumber");
            String member = dimRow.getString("members");
            // A row with no members selected adds no restriction at all.
            if (!StringUtils.isEmpty(member)) {
                // A dimlist number that the indicator does not define is skipped silently.
                AnalysisDim analysisDim = analysisDimMap.get(dimnumber);
                if (analysisDim != null) {
                    EpicDimension epicDim = epicDimMap.get(analysisDim.getDimensionId());
                    // Year and period dimensions are not filtered directly. Their members are
                    // gathered and combined by buildInPeriods. Any other dimension becomes an "in"
                    // filter on its number.
                    if (epicDim != null && DimTypeEnum.Year.getValue().equals(epicDim.getDimType())) {
                        yearMembers.addAll(Arrays.asList(member.split(",")));
                    } else if (epicDim != null && DimTypeEnum.Period.getValue().equals(epicDim.getDimType())) {
                        periodMembers.addAll(Arrays.asList(member.split(",")));
                    } else {
                        filters.add(new QFilter(analysisDim.getNumber(), "in", member.split(",")));
                    }
                }
            }
        }

    }

    // Combines year and period members into "year.period" keys; a missing side is left empty.
    protected List<String> buildInPeriods(List<String> yearMembers, List<String> periodMembers) {
        List<String> inPeriods = new ArrayList<>();
        // Year and period lists are crossed. For example, years Y1,Y2 and period P1 give "Y1.P1"
        // and "Y2.P1".
        if (!yearMembers.isEmpty() && !periodMembers.isEmpty()) {
            Iterator<String> yearIterator = yearMembers.iterator();

            while(yearIterator.hasNext()) {
                String year = yearIterator.next();
                Iterator<String> periodIterator = periodMembers.iterator();

                while(periodIterator.hasNext()) {
                    String period = periodIterator.next();
                    inPeriods.add(year + "." + period);
                }
            }
        } else if (!yearMembers.isEmpty()) {
            // With years only, each year is used unchanged, e.g. "Y1".
            inPeriods.addAll(yearMembers);
        } else if (!periodMembers.isEmpty()) {
            Iterator<String> periodIterator = periodMembers.iterator();

            while(periodIterator.hasNext()) {
                String periodMember = periodIterator.next();
                // With periods only, the year part is empty, e.g. "P1" becomes ".P1".
                inPeriods.add("." + periodMember);
            }
        }

        return inPeriods;
    }

    protected void fillDataList(QueryResult queryResult, List<String> dimFields, List<String> measureFields) {
        List<Object[]> dataList = queryResult.getValues();
        if (dataList != null && !dataList.isEmpty()) {
            // Enum valueOf throws if the show unit name matches no constant. That exception
            // reaches the catch in afterDoOperation.
            ShowUnitEnum showUnitEnum = ShowUnitEnum.valueOf(queryResult.getShowUnit());
            // Creates all rows up front, then fills them by index i in the same order as the
            // result list.
            this.getModel().batchCreateNewEntryRow("datalist", dataList.size());
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("datalist");
            int i = 0;

            for(Iterator<Object[]> iterator = dataList.iterator(); iterator.hasNext(); ++i) {
                Object[] row = iterator.next();
                DynamicObject dynamicObject = dynamicObjects.get(i);

                int j;
                // Dimension values are never treated as rates and use the ORIGINAL unit. The
                // row.length bound skips cells that a short row does not have.
                for(j = 0; j < dimFields.size() && j < row.length; ++j) {
                    dynamicObject.set("dim" + (j + 1), this.transDataToString(row[j], false, ShowUnitEnum.ORIGINAL));
                }

                int dimCount = dimFields.size();

                for(j = 0; j < measureFields.size(); ++j) {
                    // Measures follow the dimensions in each row. With 2 output dimensions and 3
                    // measures, measure j is read from row[2 + j], so row[2..4].
                    int rowIdx = dimCount + j;
                    if (rowIdx < row.length) {
                        String measureField = measureFields.get(j);
                        // Only the year-over-year and period-over-period rate columns are shown as
                        // percentages.
                        boolean isRate = ValueTypeEnum.EPM_YOY_RATE.getValue().equals(measureField) || ValueTypeEnum.EPM_QOQ_RATE.getValue().equals(measureField);
                        dynamicObject.set(measureField, this.transDataToString(row[rowIdx], isRate, showUnitEnum));
                    }
                }
            }

        }
    }

    /**
     * Returns null for null, otherwise a display string. Rates become percentages, dates use a
     * fixed pattern, decimals are scaled by the show unit, and members become "number name".
     */
    protected Object transDataToString(Object value, boolean isRate, ShowUnitEnum showUnitEnum) {
        if (value == null) {
            return null;
        } else if (isRate) {
            BigDecimal bd = value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
            // Multiplying by 100 moves the decimal point two places, so the scale drops by two and
            // never goes below zero. For example, 0.1234 becomes "12.34%" and 0.5 becomes "50%".
            int scale = Math.max(0, bd.scale() - 2);
            return bd.multiply(new BigDecimal("100")).setScale(scale, RoundingMode.HALF_UP).toPlainString() + "%";
        } else if (value instanceof Date) {
            // Dates are formatted with the fixed "yyyy-MM-dd HH:mm:ss" pattern.
            return DateUtils.formatDate((Date)value, new Object[]{"yyyy-MM-dd HH:mm:ss"});
        } else if (value instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal)value;
            // A null unit falls back to the plain decimal text without scaling.
            return showUnitEnum != null ? showUnitEnum.bigDecimaltoString(bd) : bd.toPlainString();
        } else {
            // Dimension members show as their number and name separated by a space. Any other
            // value uses toString.
            return value instanceof EpicSimpleMember ? ((EpicSimpleMember)value).getNumber() + " " + ((EpicSimpleMember)value).getName() : value.toString();
        }
    }

}
