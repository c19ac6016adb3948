/*
 * Checks that the enable custom parameter filters the prompt, skill and tool lists: "1" shows only
 * enabled rows, while a missing or empty parameter shows every row.
 */
package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class EnableParamListsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opens the entity's list with enable set only when it is non-null and returns the number
     * column in display order.
     */
    private static List<String> open(String entity, String enable) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        if (enable != null) {
            p.setCustomParam("enable", enable);
        }
        ListView list = (ListView) Host.open(p);
        return list.<BillList>getControl("billlistap").getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void enableParamFiltersPromptTemplatesSkillsAndTools() {
        for (String entity : new String[]{"epic_prompt", "epic_skills", "epic_tool"}) {
            // Each entity gets one enabled row, on, and one disabled row, off.
            for (String[] row : new String[][]{{"on", "1"}, {"off", "0"}}) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                o.set("number", row[0]);
                o.set("enable", row[1]);
                SaveServiceHelper.save(new DynamicObject[]{o});
            }
            assertEquals(Arrays.asList("on"), open(entity, "1"), entity);
            // Null and "" both leave the list unfiltered.
            assertEquals(Arrays.asList("on", "off"), open(entity, null), entity);
            assertEquals(Arrays.asList("on", "off"), open(entity, ""), entity);
        }
    }
}
