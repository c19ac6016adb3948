/*
 * Checks how new group records get their org and parent. A prompt group takes the org cached under
 * createOrg on the list page, or else the request's org, and keeps it on save. Skills and tool
 * groups start with no parent.
 */
package kd.epm.epic.formplugin.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class GroupFormPluginsTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Shows the group form from the given parent page and returns the view that was opened.
     */
    private static BaseView newGroup(BaseView parent, String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        parent.showForm(p);
        return parent.lastShownView();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void newPromptGroupTakesTheParentPageOrgElseTheRequestOrg(boolean cached) {
        DynamicObject org = new DynamicObject(new DynamicObjectType("bos_org"));
        org.set("name", "分部");
        // The cached case uses a newly saved org; otherwise the expected org is the request's org.
        long orgId = cached ? Store.save("bos_org", org).getLong("id") : RequestContext.get().getOrgId();
        BaseView list = Host.openList("epic_prompt_group");
        if (cached) {
            // The org id is cached as a string under createOrg on the list page.
            list.getPageCache().put("createOrg", String.valueOf(orgId));
        }
        BaseView group = newGroup(list, "epic_prompt_group");
        assertEquals(orgId, group.getModel().getValue("org_id"));
        assertNull(group.getModel().getValue("parent"));
        group.userSetValue("name", "g");
        group.clickItem("bar_save");
        // The saved record keeps the org that was filled in on open.
        assertEquals(orgId, group.stored().getLong("org"));
    }

    @Test
    void newSkillsAndToolGroupsStartAtTopLevel() {
        for (String formId : new String[] {"epic_skills_group", "epic_tool_group"}) {
            BaseView group = newGroup(Host.openList(formId), formId);
            assertNull(group.getModel().getValue("parent"));
            // With no parent, parent_id reads 0 rather than null.
            assertEquals(0L, group.getModel().getValue("parent_id"));
        }
    }
}
