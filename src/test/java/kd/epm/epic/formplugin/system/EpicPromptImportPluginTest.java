package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class EpicPromptImportPluginTest {
    @TempDir
    Path dir;

    @Test
    void importedPromptsGetTheImportersUserOrgAndTime() throws Exception {
        Host.reset();
        File file = dir.resolve("prompts.xlsx").toFile();
        String[][] cells = {{"number", "name", "prompt", "creator", "org", "createtime"}, {"p1", "提示一", "你好", "999", "888", "2001-01-01"}};
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (int r = 0; r < cells.length; r++) {
                Row row = r == 0 ? wb.createSheet().createRow(0) : wb.getSheetAt(0).createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            wb.write(out);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_prompt_import");
        p.setCustomParam("billFormId", "epic_prompt");
        BaseView view = Host.open(p);
        view.userSetValue("fileurl", file.getPath());
        long start = System.currentTimeMillis() - 1000;
        view.click("btnok");
        DynamicObject saved = Store.all("epic_prompt").get(0);
        assertEquals("你好", saved.getString("prompt"));
        assertEquals(RequestContext.get().getCurrUserId(), ((Number) saved.get("creator_id")).longValue());
        assertEquals(RequestContext.get().getOrgId(), ((Number) saved.get("org_id")).longValue());
        assertTrue(saved.getDate("createtime").getTime() >= start);
    }
}
