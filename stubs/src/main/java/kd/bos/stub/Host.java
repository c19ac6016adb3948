package kd.bos.stub;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the entry of the stand-in host, for a run or a test. {@code reset()} gives a fresh
 * start; {@code open(formId)} / {@code open(parameter)} open a form as the host does (null when a
 * plug-in cancels it: see {@code lastCancelMessage()}); {@code openList(entity)} opens an entity's
 * list. The user acts on and reads the returned view (see {@link BaseView}).
 */
public final class Host {
    private static final Map<String, BaseView> VIEWS = new ConcurrentHashMap<>();
    private static volatile String lastCancelMessage;

    private Host() {
    }

    /** Empties the store (app parameters too), app caches, permission revocations, tree roots and views; the request context goes back to defaults. */
    public static void reset() {
        VIEWS.clear();
        lastCancelMessage = null;
        Data.reset();
        AbstractTreeBuilder.reset();
    }

    public static BaseView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    public static BaseView open(FormShowParameter p) {
        lastCancelMessage = null;
        return BaseView.open(p, null);
    }

    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) open(p);
    }

    public static String lastCancelMessage() { return lastCancelMessage; }

    /** Records a cancelled open. */
    public static void cancelled(String message) { lastCancelMessage = message; }

    public static void register(BaseView view) { VIEWS.put(view.getPageId(), view); }

    public static void unregister(BaseView view) { VIEWS.remove(view.getPageId()); }

    /** The open view with the page id, else null. */
    public static BaseView view(String pageId) { return pageId == null ? null : VIEWS.get(pageId); }
}
