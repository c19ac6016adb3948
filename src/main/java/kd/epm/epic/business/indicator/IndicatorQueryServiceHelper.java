package kd.epm.epic.business.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.dimension.EpicDimensionServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicDimension;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;
import kd.epm.epic.business.indicator.api.QueryResult;
import kd.epm.epic.common.enums.IndicatorTypeEnum;
import kd.epm.epic.common.enums.ShowUnitEnum;
import kd.epm.epic.common.enums.ValueTypeEnum;

/**
 * 指标取数：业务模型的数据行是以业务模型编码为实体的表，每个业务模型字段一列
 */
public class IndicatorQueryServiceHelper {
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(.*?)(\\d+)$");
    private static final IndicatorQueryServiceHelper INSTANCE = new IndicatorQueryServiceHelper();

    public static IndicatorQueryServiceHelper get() {
        return INSTANCE;
    }

    /**
     * 按维度字段汇总指标值；inPeriods 为 "年.期"、"年" 或 ".期"，为空时不限期间
     */
    public QueryResult query(Indicator indicator, List<String> dimFields, List<String> measureFields, List<QFilter> filters,
                             List<String> inPeriods) {
        Set<Long> dimIds = new HashSet<>();
        indicator.getDimlist().forEach(d -> dimIds.add(d.getDimensionId()));
        Map<Long, EpicDimension> dims = new HashMap<>();
        EpicDimensionServiceHelper.get().find(new QFilter("id", "in", dimIds)).forEach(d -> dims.put(d.getId(), d));
        Map<String, Long> fieldDims = new HashMap<>();
        String yearField = null;
        String periodField = null;
        for (AnalysisDim dim : indicator.getDimlist()) {
            EpicDimension epicDim = dims.get(dim.getDimensionId());
            fieldDims.put(dim.getNumber(), dim.getDimensionId());
            if (epicDim != null && DimTypeEnum.Year.getValue().equals(epicDim.getDimType())) {
                yearField = dim.getNumber();
            } else if (epicDim != null && DimTypeEnum.Period.getValue().equals(epicDim.getDimType())) {
                periodField = dim.getNumber();
            }
        }
        List<String> fields = new ArrayList<>(dimFields);
        for (String field : new String[]{yearField, periodField}) {
            if (field != null && !fields.contains(field)) {
                fields.add(field);
            }
        }
        Map<String, Indicator> indicators = new HashMap<>();
        Map<String, Map<List<String>, BigDecimal>> baseCells = new HashMap<>();
        collect(indicator, fields, filters, indicators, baseCells);
        Set<List<String>> keys = new LinkedHashSet<>();
        baseCells.values().forEach(m -> keys.addAll(m.keySet()));
        int yearIndex = fields.indexOf(yearField);
        int periodIndex = fields.indexOf(periodField);
        List<String> periods = new ArrayList<>();
        if (periodIndex >= 0) {
            // 期间按期间维度成员的 dseq 排序，无成员的取值按文本排在成员之后
            Set<String> sorted = new LinkedHashSet<>();
            QueryServiceHelper.query("epic_member", "number", new QFilter("dimension", "=", fieldDims.get(periodField))
                    .and("isleaf", "=", true).toArray(), "dseq").forEach(m -> sorted.add(m.getString("number")));
            keys.stream().map(k -> k.get(periodIndex)).sorted().forEach(sorted::add);
            periods.addAll(sorted);
        }
        Set<String> periodSet = new HashSet<>(inPeriods == null ? new ArrayList<>() : inPeriods);
        // 每组的取数范围：本期、上年同期、上期
        Map<List<String>, List<Set<List<String>>>> groups = new TreeMap<>((a, b) -> String.join("\u0001", a)
                .compareTo(String.join("\u0001", b)));
        for (List<String> key : keys) {
            String year = yearIndex < 0 ? "" : key.get(yearIndex);
            String period = periodIndex < 0 ? "" : key.get(periodIndex);
            if (!periodSet.isEmpty() && !periodSet.contains(year + "." + period) && !periodSet.contains(year)
                    && !periodSet.contains("." + period)) {
                continue;
            }
            List<Set<List<String>>> sets = groups.computeIfAbsent(new ArrayList<>(key.subList(0, dimFields.size())),
                    k -> Arrays.asList(new HashSet<>(), new HashSet<>(), new HashSet<>()));
            sets.get(0).add(key);
            String lastYear = yearIndex < 0 ? null : previousYear(year);
            if (lastYear != null) {
                sets.get(1).add(shift(key, yearIndex, lastYear, -1, null));
            }
            int index = periods.indexOf(period);
            if (index > 0) {
                sets.get(2).add(shift(key, yearIndex, year, periodIndex, periods.get(index - 1)));
            } else if (index == 0 && lastYear != null) {
                sets.get(2).add(shift(key, yearIndex, lastYear, periodIndex, periods.get(periods.size() - 1)));
            }
        }
        QueryResult result = new QueryResult();
        result.setShowUnit(ShowUnitEnum.ORIGINAL.name());
        Map<String, Map<String, String>> memberNames = new HashMap<>();
        for (Map.Entry<List<String>, List<Set<List<String>>>> group : groups.entrySet()) {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < dimFields.size(); i++) {
                String value = group.getKey().get(i);
                String name = memberNames.computeIfAbsent(dimFields.get(i), f -> memberNames(fieldDims.get(f))).get(value);
                row.add(name == null ? value : new EpicSimpleMember(value, name));
            }
            BigDecimal[] sums = new BigDecimal[3];
            for (int i = 0; i < sums.length; i++) {
                sums[i] = value(indicator, group.getValue().get(i), indicators, baseCells, new HashSet<>());
            }
            for (String measure : measureFields) {
                row.add(measure(ValueTypeEnum.getByValue(measure), sums));
            }
            result.getValues().add(row.toArray());
        }
        return result;
    }

    private static BigDecimal measure(ValueTypeEnum type, BigDecimal[] sums) {
        if (type == null) {
            return null;
        }
        BigDecimal compare = type.name().startsWith("EPM_YOY") ? sums[1] : sums[2];
        BigDecimal amount = sums[0] == null || compare == null ? null : sums[0].subtract(compare);
        switch (type) {
            case ORIGINAL:
                return sums[0];
            case EPM_YOY_VALUE:
            case EPM_QOQ_VALUE:
                return compare;
            case EPM_YOY_AMOUNT:
            case EPM_QOQ_AMOUNT:
                return amount;
            default:
                return amount == null || compare.signum() == 0 ? null : amount.divide(compare.abs(), 4, RoundingMode.HALF_UP);
        }
    }

    private static List<String> shift(List<String> key, int yearIndex, String year, int periodIndex, String period) {
        List<String> shifted = new ArrayList<>(key);
        if (yearIndex >= 0) {
            shifted.set(yearIndex, year);
        }
        if (periodIndex >= 0) {
            shifted.set(periodIndex, period);
        }
        return shifted;
    }

    /**
     * 上一年的成员编码：末尾数字减一，如 FY2024 -> FY2023
     */
    private static String previousYear(String year) {
        Matcher m = TRAILING_NUMBER.matcher(year);
        if (!m.matches()) {
            return null;
        }
        String digits = m.group(2);
        return m.group(1) + String.format("%0" + digits.length() + "d", Long.parseLong(digits) - 1);
    }

    private static Map<String, String> memberNames(Long dimensionId) {
        Map<String, String> names = new HashMap<>();
        if (dimensionId != null && dimensionId != 0L) {
            QueryServiceHelper.query("epic_member", "number,name", new QFilter("dimension", "=", dimensionId).toArray())
                    .forEach(m -> names.put(m.getString("number"), m.getString("name")));
        }
        return names;
    }

    /**
     * 指标在一组字段组合上的值：基础指标为其数据之和（无数据为空），计算指标按公式计算来源指标的值
     */
    private BigDecimal value(Indicator indicator, Set<List<String>> keys, Map<String, Indicator> indicators,
                             Map<String, Map<List<String>, BigDecimal>> baseCells, Set<String> path) {
        if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(indicator.getType())) {
            Set<String> subPath = new HashSet<>(path);
            subPath.add(indicator.getNumber());
            Map<String, BigDecimal> vars = new HashMap<>();
            for (String number : IndicatorServiceHelper.get().getCalcNumbers(indicator.getIndicatorFormula())) {
                Indicator source = indicators.get(number);
                vars.put(number, source == null || subPath.contains(number) ? null : value(source, keys, indicators, baseCells, subPath));
            }
            return FormulaCalculator.eval(indicator.getIndicatorFormula(), vars);
        }
        Map<List<String>, BigDecimal> cells = baseCells.get(indicator.getNumber());
        BigDecimal sum = null;
        for (List<String> key : keys) {
            BigDecimal v = cells.get(key);
            if (v != null) {
                sum = sum == null ? v : sum.add(v);
            }
        }
        return sum;
    }

    /**
     * 加载指标及其全部来源指标，并按字段组合汇总每个基础指标的数据
     */
    private void collect(Indicator indicator, List<String> fields, List<QFilter> filters, Map<String, Indicator> indicators,
                         Map<String, Map<List<String>, BigDecimal>> baseCells) {
        if (indicators.putIfAbsent(indicator.getNumber(), indicator) != null) {
            return;
        }
        if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(indicator.getType())) {
            Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers(indicator.getIndicatorFormula());
            for (Indicator source : IndicatorServiceHelper.get().findByNumbers(numbers).values()) {
                collect(source, fields, filters, indicators, baseCells);
            }
            return;
        }
        Map<List<String>, BigDecimal> cells = new HashMap<>();
        baseCells.put(indicator.getNumber(), cells);
        DynamicObject bizModel = EpicBizModelServiceHelper.get().getBizModel(indicator.getDatamodelId());
        if (bizModel == null || StringUtils.isEmpty(indicator.getMetric())) {
            return;
        }
        List<QFilter> all = new ArrayList<>(filters);
        indicator.getFilters().forEach((dim, value) -> {
            if (StringUtils.isNotEmpty(dim) && StringUtils.isNotEmpty(value)) {
                all.add(new QFilter(dim, "in", value.split(",")));
            }
        });
        List<String> select = new ArrayList<>(fields);
        select.add(indicator.getMetric());
        for (DynamicObject row : QueryServiceHelper.query(bizModel.getString("number"), String.join(",", select),
                all.toArray(new QFilter[0]))) {
            List<String> key = new ArrayList<>();
            fields.forEach(f -> key.add(Objects.toString(row.getString(f), "")));
            cells.merge(key, row.getBigDecimal(indicator.getMetric()), BigDecimal::add);
        }
    }
}
