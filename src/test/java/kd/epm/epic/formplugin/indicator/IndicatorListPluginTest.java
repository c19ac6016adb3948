/*
 * Tests the list plugin of epic_indicator. Each test reseeds the fixture and opens the list, then
 * covers: the group permission check on opening, the one-row rule for trial calculation, syncing
 * definitions to an agent server, Excel import with per-row errors, and export of the selected
 * rows.
 */
package kd.epm.epic.formplugin.indicator;

import static kd.epm.epic.formplugin.indicator.IndicatorSeed.a01;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.a02;
import static kd.epm.epic.formplugin.indicator.IndicatorSeed.c01;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import agentstub.AgentServer;
import kd.bos.context.RequestContext;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epic.formplugin.Seed;

class IndicatorListPluginTest {
    /**
     * JUnit creates and removes this temporary folder, which holds the workbook written for the
     * import test.
     */
    @TempDir
    File dir;
    private ListView list;

    @BeforeEach
    void open() {
        IndicatorSeed.seed();
        list = Host.openList("epic_indicator");
    }

    /**
     * An exported workbook is read back with the import reader, keeping only the number column, so
     * export output must be in the format import expects.
     */
    private static List<String> numbers(InputStream in) throws Exception {
        return ExcelImportHandler.read(in).stream().map(r -> r.get("number")).collect(Collectors.toList());
    }

    @Test
    void openingNeedsGroupPermission() {
        // Without query rights on the indicator group, opening the list is cancelled and returns
        // null.
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), "epic_indicator_group");
        assertNull(Host.openList("epic_indicator"));
        assertEquals("无“指标分组”的“查询”权限，请联系管理员。", Host.lastCancelMessage());
    }

    @Test
    void queryDataNeedsExactlyOneRow() {
        list.selectPks("billlistap", a01);
        list.invokeOperation("querydata");
        assertEquals("试计算-A01", list.lastShownParameter().getCaption());
        // Selecting two rows makes the query refuse with a notification instead of opening the
        // form.
        list.selectPks("billlistap", a01, a02);
        list.invokeOperation("querydata");
        assertEquals("请选择一条数据", list.lastNotification());
    }

    @Test
    void syncSendsDefinitionsToAgentIndex() throws Exception {
        // Port 0 lets the system choose a free port; the server's URL is then stored as the
        // agenturl parameter that sync sends to.
        AgentServer agent = AgentServer.start(0);
        try {
            EpicParamEnumHelper.saveValues("epic", "epic_params", Collections.singletonMap("agenturl", agent.getUrl()));
            list.selectPks("billlistap", a01, c01);
            list.invokeOperation("syncdataset");
            assertEquals("同步成功。", list.lastNotification());
            String docs = JSON.parseObject(HttpUtils.execute("GET", agent.getUrl() + "/api/knowledge/epic_indicator", null)).getString("data");
            // The stored documents must contain A01's number and C01's formula "A01-A02".
            assertTrue(docs.contains("\"A01\"") && docs.contains("A01-A02"));
        } finally {
            // The server is stopped even when an assertion fails.
            agent.stop();
        }
    }

    @Test
    void importSavesGoodRowsAndReportsBadOnes() throws Exception {
        // The header gives the columns; then come three rows. B01 is valid, with a dimlist cell
        // written as dimnumber|dimname|dimension; A01 repeats a seeded number; the third row has
        // no number. The expected result is one row saved and two rejected.
        String file = Seed.excel(new File(dir, "indicators.xlsx"), "number,name,type,datamodel,metric,dimlist",
                "B01,收入,1,sales,amount,entity|组织|Entity", "A01,重复,1,,,", ",无编码,1,,,");
        list.invokeOperation("import");
        BaseView dialog = list.lastShownView();
        assertEquals("epic_import_indicator", dialog.getFormId());
        dialog.userSetValue("importtype", "add");
        dialog.userSetValue("fileurl", file);
        dialog.click("btnok");
        assertTrue(dialog.lastNotification().startsWith("导入成功1条，失败2条"), dialog.lastNotification());
        assertTrue(dialog.lastNotification().contains("编码A01已存在。"));
        // The imported B01 is the fifth stored indicator, after the four seeded ones, and its
        // Entity reference resolves to the seeded dimension id.
        assertEquals(IndicatorSeed.entityDim, Store.all("epic_indicator").get(4).getDynamicObjectCollection("dimlist").get(0).getLong("refdim"));
        // A successful import also writes an operation log entry naming the imported numbers.
        assertEquals("导入指标编码：B01。", Store.all("epbs_operationlog").get(0).getString("description"));
    }

    @Test
    void exportDownloadsSelectedIndicators() throws Exception {
        list.selectPks("billlistap", a01, c01);
        list.invokeOperation("export");
        // The last client action is the download, an array holding the action name and the file
        // URL.
        Object[] download = list.clientActions().get(list.clientActions().size() - 1);
        assertEquals("download", download[0]);
        try (InputStream in = POIUtils.openFile((String) download[1])) {
            assertEquals(Arrays.asList("A01", "C01"), numbers(in));
        }
    }
}
