/*
 * Exercises the epic_apphome page, opening a fresh one before each test. The floating hub menu is
 * visible on a normal open but hidden when the home is shown inside the new portal. Opening leaves
 * two upgrade records. The hub menu item toggles a sider form whose page id is kept in the page
 * cache under siderPage.
 */
package kd.epm.epic.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class EpicBizAppHomePluginTest {
    private BaseView home;

    @BeforeEach
    void open() {
        Host.reset();
        home = Host.open("epic_apphome");
    }

    @Test
    void openingRunsEachUpgradeOnceAndTheNewPortalHidesTheHubMenu() {
        assertTrue(home.isVisible("floatmenuap"));
        BaseView portal = Host.open(PortalMainFormServiceHelper.getNewPortalForm());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epic_apphome");
        portal.showForm(p);
        assertFalse(portal.lastShownView().isVisible("floatmenuap"));
        // The count stays at 2 even though the home page has now been opened twice, once directly
        // and once inside the portal.
        assertEquals(2, Store.all("epbs_upgraderecord").size());
    }

    @Test
    void hubMenuItemOpensTheSiderAndClosesIt() {
        home.clickItem("floatmenuitemap");
        FormShowParameter p = home.lastShownParameter();
        assertEquals("epic_hub_sider", p.getFormId());
        assertEquals(ShowType.RobotAutoFloat, p.getOpenStyle().getShowType());
        assertEquals("92%", p.getOpenStyle().getInlineStyleCss().getHeight());
        assertFalse(p.isShowTitle());
        BaseView sider = home.lastShownView();
        assertEquals(sider.getPageId(), home.getPageCache().get("siderPage"));
        // A second click on the same item closes the open sider and removes its cache entry,
        // instead of opening another sider.
        home.clickItem("floatmenuitemap");
        assertTrue(sider.isClosed());
        assertNull(home.getPageCache().get("siderPage"));
    }

    @Test
    void siderClosedByTheUserOpensAgain() {
        home.clickItem("floatmenuitemap");
        BaseView first = home.lastShownView();
        // The sider is closed from its own side. The next click must open a new view rather than
        // try to close the one already closed.
        first.close();
        home.clickItem("floatmenuitemap");
        BaseView second = home.lastShownView();
        assertNotSame(first, second);
        assertFalse(second.isClosed());
        assertEquals(second.getPageId(), home.getPageCache().get("siderPage"));
    }

    @Test
    void hubHomeClosesAtOnce() {
        // epic_hub_home is expected to close itself while opening, so the view returned here is
        // already closed.
        assertTrue(Host.open("epic_hub_home").isClosed());
    }
}
