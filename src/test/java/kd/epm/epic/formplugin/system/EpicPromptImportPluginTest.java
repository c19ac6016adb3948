/*
 * Imports one prompt row from a generated Excel file through epic_prompt_import. It checks that
 * creator, org and create time come from the importing request and not from the creator, org and
 * createtime columns in the file.
 */
package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epic.formplugin.Seed;

class EpicPromptImportPluginTest {
    @TempDir
    Path dir;

    @Test
    void importedPromptsGetTheImportersUserOrgAndTime() throws Exception {
        Host.reset();
        // The creator, org and createtime columns carry values that the import must not keep.
        String file = Seed.excel(dir.resolve("prompts.xlsx").toFile(), "number,name,prompt,creator,org,createtime",
                "p1,提示一,你好,999,888,2001-01-01");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_prompt_import");
        p.setCustomParam("billFormId", "epic_prompt");
        BaseView view = Host.open(p);
        view.userSetValue("fileurl", file);
        // Lower bound taken one second before the click; the createtime in the file falls below
        // it.
        long start = System.currentTimeMillis() - 1000;
        view.click("btnok");
        DynamicObject saved = Store.all("epic_prompt").get(0);
        assertEquals("你好", saved.getString("prompt"));
        assertEquals(RequestContext.get().getCurrUserId(), ((Number) saved.get("creator_id")).longValue());
        assertEquals(RequestContext.get().getOrgId(), ((Number) saved.get("org_id")).longValue());
        assertTrue(saved.getDate("createtime").getTime() >= start);
    }
}
