package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** Host stand-in: a search box; enter fires the enter listeners with the text. */
public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        addListener(SearchEnterListener.class, listener);
    }

    public void search(String text) {
        for (SearchEnterListener l : getListeners(SearchEnterListener.class)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
