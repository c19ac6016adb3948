package kd.epm.epbs.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the base library's form plug-in base. */
public class AbstractBaseFormPlugin extends AbstractFormPlugin {
    /** A custom parameter the form was opened with. */
    public <T> T getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }
}
