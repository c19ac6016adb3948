/*
 * Loads epic_indicator records as Indicator objects and analyses indicator formulas.
 * getCalcNumbers pulls the referenced codes out of a formula, and getCommonDims and getCommonViews
 * build on it by loading those indicators and combining their dimensions or views. The
 * ref.refnumber entry rows, which the save operation fills by the same extraction, drive the
 * reverse lookups in getAllRefNumbers and validDims. One shared instance is reached through get(),
 * and it keeps no mutable state.
 */
package kd.epm.epic.business.indicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

/**
 * 指标服务
 */
public class IndicatorServiceHelper {
    public static final String ENTITY = "epic_indicator";
    /**
     * Includes all three entry collections, so toIndicator can fill dimensions and filters without
     * a second query.
     */
    static final String FIELDS = "id,number,name,type,datamodel,metric,indicatorformula,dimlist.dimnumber,dimlist.dimname,"
            + "dimlist.refdim,filterlist.filterdim,filterlist.filtervalue,ref.refnumber";
    /** 公式中的标识符：跳过字符串，后跟 "(" 的是函数名 */
    private static final Pattern IDENTIFIER = Pattern.compile("\"[^\"]*\"|'[^']*'|(?<![\\w.])([A-Za-z_\\u4e00-\\u9fa5][\\w\\u4e00-\\u9fa5.]*)(\\s*\\()?");
    /**
     * Identifiers that are literals rather than indicator codes; they are compared after
     * lowercasing, so TRUE and Null are skipped too.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("true", "false", "null"));
    private static final IndicatorServiceHelper INSTANCE = new IndicatorServiceHelper();

    public static IndicatorServiceHelper get() {
        return INSTANCE;
    }

    public Indicator findById(Long id) {
        // Zero is handled like null and returns null without a query.
        if (id == null || id == 0L) {
            return null;
        }
        List<Indicator> list = find(new QFilter("id", "=", id));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Indicator> find(QFilter filter) {
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray()))
                .map(IndicatorServiceHelper::toIndicator).collect(Collectors.toList());
    }

    static Indicator toIndicator(DynamicObject o) {
        Indicator indicator = new Indicator();
        indicator.setId(o.getLong("id"));
        indicator.setNumber(o.getString("number"));
        indicator.setName(o.getString("name"));
        indicator.setType(o.getString("type"));
        indicator.setDatamodelId(o.getLong("datamodel"));
        indicator.setMetric(o.getString("metric"));
        indicator.setIndicatorFormula(o.getString("indicatorformula"));
        // Each dimlist row becomes an AnalysisDim with the row id, dimension code, name and the
        // referenced dimension id from refdim.
        for (DynamicObject row : o.getDynamicObjectCollection("dimlist")) {
            indicator.getDimlist().add(new AnalysisDim(row.getLong("id"), row.getString("dimnumber"),
                    row.getString("dimname"), row.getLong("refdim")));
        }
        for (DynamicObject row : o.getDynamicObjectCollection("filterlist")) {
            // Filters are keyed by filter dimension, so a later row with the same filterdim
            // overwrites the earlier value.
            indicator.getFilters().put(row.getString("filterdim"), row.getString("filtervalue"));
        }
        return indicator;
    }

    public boolean exists(QFilter filter) {
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    /**
     * 公式引用的指标编码（不含函数名与数字），不返回 null
     */
    public Set<String> getCalcNumbers(String formula) {
        // LinkedHashSet keeps first-appearance order and drops repeats, so a formula that uses A
        // twice yields A once.
        Set<String> numbers = new LinkedHashSet<>();
        if (formula == null) {
            return numbers;
        }
        Matcher m = IDENTIFIER.matcher(formula);
        while (m.find()) {
            // Group 1 is null when the match was a quoted string, and group 2 is set when "("
            // follows, marking a function name. Example: for sum(A1) + B.x * 2 + "C" the result is
            // [A1, B.x]; sum is a function, 2 cannot start an identifier, and "C" is a string.
            if (m.group(1) != null && m.group(2) == null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
                numbers.add(m.group(1));
            }
        }
        return numbers;
    }

    /**
     * 直接或级联引用该编码的指标编码
     */
    public Set<String> getAllRefNumbers(String number) {
        Set<String> result = new HashSet<>();
        // Breadth-first walk: each round finds indicators whose ref rows hold any code found in
        // the previous round, starting from the given code.
        Set<String> next = Collections.singleton(number);
        while (!next.isEmpty()) {
            // result::add as the filter passes only codes not seen before, so a cycle ends once a
            // round adds nothing. Example: B refs A and C refs B gives rounds {B}, {C}, {} and the
            // result {B, C}; A itself appears only if a cycle leads back to it.
            next = QueryServiceHelper.query(ENTITY, "number", new QFilter("ref.refnumber", "in", next).toArray()).stream()
                    .map(o -> o.getString("number")).filter(result::add).collect(Collectors.toSet());
        }
        return result;
    }

    /**
     * 公式中每个指标都有的分析维度
     */
    public List<AnalysisDim> getCommonDims(String formula) {
        Set<String> numbers = getCalcNumbers(formula);
        if (numbers.isEmpty()) {
            return new ArrayList<>();
        }
        List<Indicator> sources = find(new QFilter("number", "in", numbers));
        // When some referenced code has no indicator record, no dimension counts as common.
        if (sources.size() < numbers.size()) {
            return new ArrayList<>();
        }
        // Starts from the first source's dimensions and removes any whose code some source lacks,
        // keeping the first source's order and objects. Example: {D1, D2, D3} and {D2, D3, D4}
        // leave D2, D3.
        List<AnalysisDim> common = new ArrayList<>(sources.get(0).getDimlist());
        for (Indicator source : sources) {
            Set<String> dims = source.getDimlist().stream().map(AnalysisDim::getNumber).collect(Collectors.toSet());
            common.removeIf(dim -> !dims.contains(dim.getNumber()));
        }
        return common;
    }

    /**
     * 公式来源指标在该字段上共同的维度视图；无限制时返回 null
     */
    public Set<Long> getCommonViews(String formula, String fieldNumber, long dimensionId) {
        return commonViews(formula, fieldNumber, dimensionId, new HashSet<>());
    }

    /**
     * Intersects the view sets of the source indicators. Calc indicators are resolved recursively
     * through their own formulas; the others read the field from their data model and count only
     * when it has views and its dimension matches dimensionId, where 0 matches any. Sources with
     * no views set no limit, so null comes back when none contribute.
     */
    private Set<Long> commonViews(String formula, String fieldNumber, long dimensionId, Set<String> visited) {
        Set<Long> views = null;
        for (Indicator source : find(new QFilter("number", "in", getCalcNumbers(formula)))) {
            // visited is shared through the recursion, so an indicator reached twice, or a cycle
            // of calc formulas, is handled once.
            if (!visited.add(source.getNumber())) {
                continue;
            }
            Set<Long> sourceViews = null;
            if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(source.getType())) {
                sourceViews = commonViews(source.getIndicatorFormula(), fieldNumber, dimensionId, visited);
            } else {
                EpicBizModelFieldBean field = EpicBizModelServiceHelper.get().getBizModelField(source.getDatamodelId(), fieldNumber);
                if (field != null && !field.getViews().isEmpty() && (dimensionId == 0L || field.getDimensionId() == dimensionId)) {
                    sourceViews = new HashSet<>(field.getViews());
                }
            }
            if (sourceViews != null) {
                if (views == null) {
                    // The first non-null set is kept and later ones are intersected into it, e.g.
                    // {1,2,3} and {2,3,4} give {2,3}. An empty intersection returns an empty set,
                    // which differs from null. Leaf sets are copies made here, so retainAll leaves
                    // the field's own views untouched.
                    views = sourceViews;
                } else {
                    views.retainAll(sourceViews);
                }
            }
        }
        return views;
    }

    /**
     * 维度能否从指标上删除：可以时返回 null，否则返回原因
     */
    public String validDims(long indicatorId, String dimNumber) {
        Indicator indicator = findById(indicatorId);
        if (indicator == null) {
            // An unknown indicator has no users, so deletion is allowed.
            return null;
        }
        // Finds indicators whose ref rows list this indicator's code, then keeps those that carry
        // a dimension with the same code; their codes are joined into the message.
        QFilter filter = new QFilter("ref.refnumber", "=", indicator.getNumber());
        List<String> users = find(filter).stream()
                .filter(o -> o.getDimlist().stream().anyMatch(d -> d.getNumber().equals(dimNumber)))
                .map(Indicator::getNumber).collect(Collectors.toList());
        if (users.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("维度%1$s已被计算指标%2$s使用，不能删除。", "IndicatorServiceHelper_1",
                "epm-epic-business"), dimNumber, String.join(",", users));
    }

    /**
     * 按编码加载指标
     */
    public Map<String, Indicator> findByNumbers(Collection<String> numbers) {
        Map<String, Indicator> map = new HashMap<>();
        // If two records share a code, the one loaded later replaces the earlier.
        for (Indicator indicator : find(new QFilter("number", "in", numbers))) {
            map.put(indicator.getNumber(), indicator);
        }
        return map;
    }
}
