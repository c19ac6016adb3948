/*
 * Closes its form as soon as new data is created, so the form never stays open; initialize only
 * delegates to the base class.
 */
package kd.epm.epic.formplugin.diagnosis.dialog;

import java.util.EventObject;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EpicHubHomeFormPlugin extends AbstractBaseFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.getView().close();
    }
}
