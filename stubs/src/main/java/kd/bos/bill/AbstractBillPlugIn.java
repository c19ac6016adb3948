package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Host stand-in: base of bill form plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
