/*
 * Test input helpers. save builds a new DynamicObject for an entity, sets fields from alternating
 * name and value arguments, then saves it. excel writes rows of text to a one-sheet workbook at a
 * given file.
 */
package kd.epm.epic.formplugin;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test input: saves one record of an entity from field/value pairs; writes an Excel file. */
public final class Seed {
    private Seed() {
    }

    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // kv must hold name/value pairs. An odd length throws ArrayIndexOutOfBoundsException on
        // the last name, and a non-String name fails the cast. For example, save("m", "number",
        // "M1", "name", "x") sets two fields.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Writes one sheet, a row per comma-separated string, and returns the file's path. */
    public static String excel(File file, String... rows) throws Exception {
        // try-with-resources closes the stream and then the workbook, both after write.
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // A limit of -1 keeps trailing empty fields. For example, "C1,主营,C," gives four
                // cells with the last one empty, not three.
                String[] cells = rows[r].split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Every cell is written as a string, numbers included.
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            book.write(out);
        }
        return file.getPath();
    }
}
