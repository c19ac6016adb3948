/*
 * Imports indicators from Excel on top of ExcelImportHandler. validate drops bad rows and records
 * one error per rejected row. save then upserts the remaining rows by number, rebuilds their
 * dimension and filter lists, and runs a single save operation on all of them. Lookup maps from
 * model and dimension numbers to ids are loaded when the handler is built; saveIndicatorNumbers
 * records what save handled.
 */
package kd.epm.epic.business.indicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.business.indicator.imports.EpicIndicatorImportContext;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

/**
 * 指标 Excel 导入：读取、校验并保存指标及其维度、过滤与引用。列同导出（EpicIndicatorExcelExportHelper）
 */
public class EpicIndicatorExcelImportHandler extends ExcelImportHandler {
    private final EpicIndicatorImportContext context;
    private final List<String> saveIndicatorNumbers = new ArrayList<>();
    /**
     * Loaded once per handler, so models added afterwards are not recognised by this import.
     */
    private final Map<String, Long> models = numbers("emr_bizmodel");
    private final Map<String, Long> dims = numbers("epic_dimension");

    public EpicIndicatorExcelImportHandler(EpicIndicatorImportContext context) {
        this.context = context;
    }

    /**
     * 保存的指标编码，按表格顺序
     */
    public List<String> getSaveIndicatorNumbers() {
        return saveIndicatorNumbers;
    }

    /**
     * Reads every row with no filter; if two rows share a number, the later one's id wins.
     */
    private static Map<String, Long> numbers(String entity) {
        Map<String, Long> map = new HashMap<>();
        QueryServiceHelper.query(entity, "id,number", null).forEach(o -> map.put(o.getString("number"), o.getLong("id")));
        return map;
    }

    private static String msg(String text, String key, Object... args) {
        return String.format(ResManager.loadKDString(text, key, "epm-epic-business"), args);
    }

    @Override
    protected List<ExcelRow> validate(List<ExcelRow> rows, ValidResult<String> result) {
        // Existing indicator numbers are re-read on each call, for the ADD duplicate check.
        Map<String, Long> existing = numbers(IndicatorServiceHelper.ENTITY);
        Set<String> seen = new HashSet<>();
        List<ExcelRow> valid = new ArrayList<>();
        // The checks run in order, and each row records only the first that fails.
        for (ExcelRow row : rows) {
            String number = row.get("number");
            String error = null;
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(row.get("name"))) {
                error = msg("编码和名称不能为空。", "EpicIndicatorExcelImportHandler_1");
            } else if (!seen.add(number)) {
                error = msg("编码%s在文件中重复。", "EpicIndicatorExcelImportHandler_2", number);
            } else if (context.getOperationType() == MemberOperEnum.ADD && existing.containsKey(number)) {
                error = msg("编码%s已存在。", "EpicIndicatorExcelImportHandler_3", number);
            } else if (!IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(row.get("type"))
                    && !IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(row.get("type"))) {
                error = msg("类型%s无效。", "EpicIndicatorExcelImportHandler_4", row.get("type"));
            } else if (StringUtils.isNotEmpty(row.get("datamodel")) && !models.containsKey(row.get("datamodel"))) {
                error = msg("数据模型%s不存在。", "EpicIndicatorExcelImportHandler_5", row.get("datamodel"));
            } else {
                // Only a non-empty third part, the dimension number, is checked; if several are
                // unknown, the last one's message is kept.
                for (String[] dim : parts(row.get("dimlist"))) {
                    if (dim.length > 2 && StringUtils.isNotEmpty(dim[2]) && !dims.containsKey(dim[2])) {
                        error = msg("维度%s不存在。", "EpicIndicatorExcelImportHandler_6", dim[2]);
                    }
                }
            }
            if (error == null) {
                valid.add(row);
            } else {
                addRowError(result, row, error);
            }
        }
        return valid;
    }

    /**
     * "a|b|c;d|e|f" 拆成 [[a,b,c],[d,e,f]]
     */
    private static List<String[]> parts(String text) {
        // Blank segments are skipped, and the -1 limit keeps trailing empty parts, so "a||" gives
        // ["a","",""].
        List<String[]> list = new ArrayList<>();
        for (String part : text.split(";")) {
            if (!part.trim().isEmpty()) {
                list.add(part.split("\\|", -1));
            }
        }
        return list;
    }

    @Override
    protected void save(List<ExcelRow> rows) {
        List<DynamicObject> indicators = new ArrayList<>();
        for (ExcelRow row : rows) {
            // An existing indicator is loaded by number and updated; otherwise a new object is
            // created with that number.
            DynamicObject indicator = BusinessDataServiceHelper.loadSingle(IndicatorServiceHelper.ENTITY, IndicatorServiceHelper.FIELDS,
                    new QFilter("number", "=", row.get("number")).toArray());
            if (indicator == null) {
                indicator = new DynamicObject(EntityMetadataCache.getDataEntityType(IndicatorServiceHelper.ENTITY));
                indicator.set("number", row.get("number"));
            }
            indicator.set("name", row.get("name"));
            indicator.set("type", row.get("type"));
            indicator.set("datamodel", models.get(row.get("datamodel")));
            indicator.set("metric", row.get("metric"));
            indicator.set("indicatorformula", row.get("indicatorformula"));
            // Dimension rows are cleared and rebuilt, so the file replaces the stored list instead
            // of merging with it.
            indicator.getDynamicObjectCollection("dimlist").clear();
            for (String[] dim : parts(row.get("dimlist"))) {
                DynamicObject dimRow = indicator.getDynamicObjectCollection("dimlist").addNew();
                dimRow.set("dimnumber", dim[0]);
                // With only "acct" the name repeats the number and refdim stays null.
                dimRow.set("dimname", dim.length > 1 ? dim[1] : dim[0]);
                dimRow.set("refdim", dim.length > 2 ? dims.get(dim[2]) : null);
            }
            indicator.getDynamicObjectCollection("filterlist").clear();
            for (String[] filter : parts(row.get("filterlist"))) {
                DynamicObject filterRow = indicator.getDynamicObjectCollection("filterlist").addNew();
                filterRow.set("filterdim", filter[0]);
                // A filter with no "|" gets a null value.
                filterRow.set("filtervalue", filter.length > 1 ? filter[1] : null);
            }
            indicators.add(indicator);
            // Numbers are recorded in row order before the save operation below runs.
            saveIndicatorNumbers.add(row.get("number"));
        }
        // All rows go through one save operation, so the indicator save plugins see them as a
        // single batch.
        OperationServiceHelper.executeOperate("save", IndicatorServiceHelper.ENTITY, indicators.toArray(new DynamicObject[0]),
                OperateOption.create());
    }
}
