/*
 * Exports a dimension's members to an xlsx workbook whose header row lists the fields the import
 * handler reads, so the file can be imported again. Each member becomes one row, ordered by level
 * and then dseq, with parent and default currency written as their numbers.
 */
package kd.epm.epic.business.dimension.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epic.business.dimension.EpicMemberExcelImportHandler;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.util.List;

/**
 * 维度成员导出：按导入格式（首行为字段）生成工作簿，保存为临时文件
 */
public class EpicMemberExcelExportHelper {

    /**
     * 导出维度下符合条件的成员，按 level,dseq 排序，返回文件地址
     */
    public String export(long dimensionId, QFilter filter) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epic_dimension", "number,dimtype",
                new QFilter("id", "=", dimensionId).toArray());
        DimTypeBean dimType = dimension == null ? null : DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dimtype"));
        // An unknown dimension or type falls back to the base field list.
        List<String> fields = EpicMemberExcelImportHandler.getFields(dimType == null ? null : dimType.getDimTypeEnum());
        // Reference fields are swapped for their number subfields, so parent becomes
        // parent.number. The keys array stays index-aligned with fields.
        String select = String.join(",", fields).replace("parent", "parent.number").replace("defcurrency", "defcurrency.number");
        String[] keys = select.split(",");
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("member");
            Row head = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                head.createCell(i).setCellValue(fields.get(i));
            }
            int r = 0;
            for (DynamicObject member : QueryServiceHelper.query("epic_member", select,
                    new QFilter[]{filter, new QFilter("dimension", "=", dimensionId)}, "level,dseq")) {
                // Data rows start at index 1, under the header row.
                Row row = sheet.createRow(++r);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = member.get(keys[i]);
                    // A null value becomes an empty cell, which import treats as leaving the field
                    // unchanged.
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            // The file is named after the dimension number, or "member" when the dimension is not
            // found.
            return POIUtils.saveTempFile(workbook, (dimension == null ? "member" : dimension.getString("number")) + ".xlsx");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
