/*
 * When new data is created, fills the agreement HTML control with the privacy agreement text from
 * PrivacyInfoHelper, so the form shows the agreement as it opens.
 */
package kd.epm.epic.formplugin.diagnosis.dialog;

import java.util.EventObject;

import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epic.business.diagnosis.privacy.PrivacyInfoHelper;

public class EpicPrivacyPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Html control = this.getControl("agreement");
        control.setConent(PrivacyInfoHelper.getPrivacyAgreement());
    }
}
