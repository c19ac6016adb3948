/*
 * Builds an XLSX workbook with a header row of field keys, then one row per indicator. Data model
 * and dimension ids are turned into codes through id-to-code maps loaded once per export. Entry
 * collections are flattened into single cells with the separators given in the class comment.
 */
package kd.epm.epic.business.indicator.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.indicator.AnalysisDim;
import kd.epm.epic.business.indicator.Indicator;

/**
 * 指标导出：按导入格式生成工作簿。每行一个指标：编码、名称、类型、数据模型编码、度量、公式、
 * 维度（"编码|名称|引用维度编码"以";"分隔）、过滤（"过滤维度|过滤值"以";"分隔）
 */
public class EpicIndicatorExcelExportHelper {
    public static final String[] HEADERS = {"number", "name", "type", "datamodel", "metric", "indicatorformula", "dimlist", "filterlist"};

    public Workbook export(List<Indicator> indicators) {
        // Each map is a full query of its entity, so lookups during row writing stay in memory. An
        // id with no record gives null for the model cell and an empty code inside a dimension
        // cell.
        Map<Long, String> models = numbers("emr_bizmodel");
        Map<Long, String> dims = numbers("epic_dimension");
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("指标", "EpicIndicatorExcelExportHelper_1", "epm-epic-business"));
        Row header = sheet.createRow(0);
        for (int i = 0; i < HEADERS.length; i++) {
            header.createCell(i).setCellValue(HEADERS[i]);
        }
        int r = 1;
        for (Indicator indicator : indicators) {
            // The order must match HEADERS, since column i of each row sits under header i.
            String[] values = {indicator.getNumber(), indicator.getName(), indicator.getType(), models.get(indicator.getDatamodelId()),
                    indicator.getMetric(), indicator.getIndicatorFormula(),
                    indicator.getDimlist().stream().map(d -> d.getNumber() + "|" + d.getNameString() + "|"
                            + dims.getOrDefault(d.getDimensionId(), "")).collect(Collectors.joining(";")),
                    indicator.getFilters().entrySet().stream().map(f -> f.getKey() + "|" + f.getValue()).collect(Collectors.joining(";"))};
            Row row = sheet.createRow(r++);
            for (int i = 0; i < values.length; i++) {
                // Null values, such as a missing model code or an absent formula, are written as
                // empty strings.
                row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
            }
        }
        return workbook;
    }

    private static Map<Long, String> numbers(String entity) {
        Map<Long, String> map = new HashMap<>();
        QueryServiceHelper.query(entity, "id,number", null).forEach(o -> map.put(o.getLong("id"), o.getString("number")));
        return map;
    }
}
