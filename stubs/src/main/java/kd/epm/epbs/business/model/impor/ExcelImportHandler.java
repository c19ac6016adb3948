package kd.epm.epbs.business.model.impor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.excelimport.POIUtils;

/**
 * Stand-in for the base library's Excel import handler: reads the first sheet (its first row holds
 * the field keys, each further non-empty row is a record), lets the subclass validate the rows into
 * the result, and saves the valid ones.
 */
public abstract class ExcelImportHandler {
    /** Reads, validates and saves the file given by URL or path; the result holds the counts and row errors. */
    public ValidResult<String> importExcel(String fileUrl) {
        List<ExcelRow> rows;
        try (InputStream in = POIUtils.openFile(fileUrl)) {
            rows = read(in);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件读取失败：%s", "ExcelImportHandler_0",
                    "epm-epbs-business"), e.getMessage()));
        }
        ValidResult<String> result = new ValidResult<>();
        result.setTotal(rows.size());
        List<ExcelRow> valid = validate(rows, result);
        if (!valid.isEmpty()) {
            save(valid);
        }
        result.setSuccessCount(valid.size());
        return result;
    }

    /** Checks the rows, adds an error for each bad one (see addRowError) and returns the rows to save. */
    protected abstract List<ExcelRow> validate(List<ExcelRow> rows, ValidResult<String> result);

    /** Saves the valid rows. */
    protected abstract void save(List<ExcelRow> rows);

    protected void addRowError(ValidResult<String> result, ExcelRow row, String message) {
        result.addError(String.format(ResManager.loadKDString("第%s行：%s", "ExcelImportHandler_1", "epm-epbs-business"),
                row.getRowNum(), message));
    }

    /** The rows of the first sheet below its key row. */
    public static List<ExcelRow> read(InputStream in) throws Exception {
        List<ExcelRow> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row head = sheet.getRow(sheet.getFirstRowNum());
            if (head == null) {
                return rows;
            }
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, String> values = new LinkedHashMap<>();
                boolean empty = true;
                for (int c = 0; row != null && c < head.getLastCellNum(); c++) {
                    String key = formatter.formatCellValue(head.getCell(c)).trim();
                    String value = formatter.formatCellValue(row.getCell(c)).trim();
                    if (!key.isEmpty()) {
                        values.put(key, value);
                        empty &= value.isEmpty();
                    }
                }
                if (!empty) {
                    rows.add(new ExcelRow(r + 1, values));
                }
            }
        }
        return rows;
    }

    /** A record of the sheet: its Excel row number and its values by field key. */
    public static class ExcelRow {
        private final int rowNum;
        private final Map<String, String> values;

        public ExcelRow(int rowNum, Map<String, String> values) {
            this.rowNum = rowNum;
            this.values = values;
        }

        public int getRowNum() {
            return rowNum;
        }

        /** The cell text of the key, "" when empty or absent. */
        public String get(String key) {
            return values.getOrDefault(key, "");
        }

        public Map<String, String> getValues() {
            return values;
        }
    }
}
