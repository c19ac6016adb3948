package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** Host stand-in: base of form plug-ins; created anew by the view for each user action. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public String getPluginName() { return getClass().getName(); }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Registers this plug-in for clicks on the controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    /** Registers this plug-in for item clicks of the toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c instanceof Toolbar) {
                ((Toolbar) c).addItemClickListener(this);
            }
        }
    }
}
